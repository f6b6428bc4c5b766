// Stand-in for Minecraft's FlowingFluid: a fluid with source and flowing forms, a level and a falling flag; spreads down, then sideways one level less per block, on its scheduled ticks (no slope finding); a flow no longer fed from above or a stronger side dries up.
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

    /** Spreads: down into room below as a falling flow; where it cannot fall, sideways with its amount less the drop-off. */
    @Override
    protected void tick(Level level, net.minecraft.core.BlockPos pos, FluidState state) {
        FluidState fed = state.isSource() ? state : fed(level, pos);
        if (fed.getType() != state.getType() || fed.getAmount() != state.getAmount() || fed.getValue(FALLING) != state.getValue(FALLING)) {
            level.setBlock(pos, fed.createLegacyBlock(), 3);
            return;
        }
        net.minecraft.core.BlockPos below = pos.below();
        if (takes(level, below, 8)) {
            level.setBlock(below, getFlowing(8, true).createLegacyBlock(), 3);
            return;
        }
        // A flow over its own fluid only feeds the fall; like the game's, it spreads sideways only as a source or over ground.
        if (!state.isSource() && isSame(level.getBlockState(below).getFluidState().getType())) return;
        int amount = (state.getValue(FALLING) && !state.isSource() ? 8 : state.getAmount()) - getDropOff(level);
        if (amount <= 0) return;
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos to = pos.relative(side);
            if (takes(level, to, amount)) level.setBlock(to, getFlowing(amount, false).createLegacyBlock(), 3);
        }
    }

    /** What feeds a flow here, as the game's new-liquid reckoning: a fall from above, else the strongest side less the drop-off, else nothing. */
    private FluidState fed(Level level, net.minecraft.core.BlockPos pos) {
        if (isSame(level.getFluidState(pos.above()).getType())) return getFlowing(8, true);
        int most = 0;
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            FluidState there = level.getFluidState(pos.relative(side));
            if (isSame(there.getType())) most = Math.max(most, there.isSource() ? 8 : there.getAmount());
        }
        int amount = most - getDropOff(level);
        return amount > 0 ? getFlowing(amount, false) : Fluids.EMPTY.defaultFluidState();
    }

    /** Room for this fluid at that amount: air, or a weaker flow of the same fluid. */
    private boolean takes(Level level, net.minecraft.core.BlockPos pos, int amount) {
        if (level.isOutsideBuildHeight(pos)) return false;
        BlockState there = level.getBlockState(pos);
        if (there.isAir()) return true;
        FluidState fluid = there.getFluidState();
        return isSame(fluid.getType()) && !fluid.isSource() && fluid.getAmount() < amount && there.getBlock() instanceof LiquidBlock;
    }

    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
    }

    protected BlockState legacyBlock(BlockState liquidBlock, FluidState state) {
        return liquidBlock.setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }
}
