// Stand-in for Simulated's physics assembler block: used, its block entity assembles the blocks joined to it (or puts its body back).
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PhysicsAssemblerBlock extends Block implements EntityBlock {
    public PhysicsAssemblerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return SimBlocks.PHYSICS_ASSEMBLER_BE.get().create(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof PhysicsAssemblerBlockEntity assembler)) return InteractionResult.PASS;
        if (!level.isClientSide) assembler.assembleOrDisassemble();
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
