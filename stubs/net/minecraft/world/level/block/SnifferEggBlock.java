// Stand-in for Minecraft's SnifferEggBlock: a sniffer egg.
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SnifferEggBlock extends Block {
    public static final IntegerProperty HATCH = BlockStateProperties.HATCH;
    public SnifferEggBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HATCH);
    }

    /** Hatching a stage at a time; past the last stage the egg is gone. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int hatch = state.getValue(HATCH);
        // No sound plays here and the last stage only breaks the block, where Minecraft also
        // spawns a baby sniffer.
        if (hatch < 2) level.setBlock(pos, state.setValue(HATCH, hatch + 1), 2);
        else level.destroyBlock(pos, false);
    }
}
