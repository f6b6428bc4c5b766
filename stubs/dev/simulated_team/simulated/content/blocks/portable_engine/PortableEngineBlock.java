// Stand-in for Simulated's portable engine block: holds an engine block entity that burns its fuel down each tick.
package dev.simulated_team.simulated.content.blocks.portable_engine;

import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableEngineBlock extends Block implements EntityBlock {
    public PortableEngineBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return SimBlocks.PORTABLE_ENGINE_BE.get().create(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (l, pos, st, be) -> {
            if (be instanceof PortableEngineBlockEntity engine) engine.burn();
        };
    }
}
