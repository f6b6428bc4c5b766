// Stand-in for Minecraft's FlowingFluid: a fluid with source and flowing forms, a level and a falling flag; no spreading here.
package net.minecraft.world.level.material;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    public FluidState getSource(boolean falling) { return getSource().defaultFluidState().setValue(FALLING, falling); }

    @Override
    public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

    protected boolean canConvertToSource(Level level) { return false; }

    protected int getSlopeFindDistance(LevelReader level) { return 4; }

    protected int getDropOff(LevelReader level) { return 1; }

    public int getTickDelay(LevelReader level) { return 5; }

    protected float getExplosionResistance() { return 100.0F; }

    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
    }

    protected BlockState legacyBlock(BlockState liquidBlock, FluidState state) {
        return liquidBlock.setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }
}
