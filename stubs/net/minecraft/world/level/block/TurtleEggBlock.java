// Stand-in for Minecraft's TurtleEggBlock: turtle eggs.
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class TurtleEggBlock extends Block {
    public static final IntegerProperty HATCH = BlockStateProperties.HATCH;
    public static final IntegerProperty EGGS = BlockStateProperties.EGGS;
    public TurtleEggBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HATCH, EGGS);
    }

    /** Hatching a stage at a time; past the last stage the eggs are gone. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int hatch = state.getValue(HATCH);
        // Every random tick advances the stage, with no check for sand below or time of day, and
        // the last stage removes the block without spawning turtles, unlike Minecraft.
        if (hatch < 2) level.setBlock(pos, state.setValue(HATCH, hatch + 1), 2);
        else level.removeBlock(pos, false);
    }
}
