// Stand-in for Minecraft's CarvedPumpkinBlock: a carved pumpkin facing a direction.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CarvedPumpkinBlock extends HorizontalDirectionalBlock {

    public CarvedPumpkinBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState old, boolean moved) {
        if (!old.is(state.getBlock())) trySpawnGolem(level, pos);
    }

    /** Looks for a golem's body under the head; no golem patterns are built in this stand-in, so none forms. */
    private void trySpawnGolem(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
    }
}
