// Stand-in for Minecraft's WaterFluid: water as source and flowing forms; no spreading here.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Water keeps the inherited canConvertToSource false and never forms new sources, unlike the game,
 * where by default a flow touching two sources can become one.
 */
public abstract class WaterFluid extends FlowingFluid {
    @Override
    public Fluid getFlowing() { return Fluids.FLOWING_WATER; }

    @Override
    public Fluid getSource() { return Fluids.WATER; }

    @Override
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value(); }

    @Override
    public Item getBucket() { return Items.WATER_BUCKET; }

    @Override
    protected BlockState createLegacyBlock(FluidState state) { return legacyBlock(Blocks.WATER.defaultBlockState(), state); }

    public static class Source extends WaterFluid {
        @Override
        public boolean isSource(FluidState state) { return true; }

        @Override
        public int getAmount(FluidState state) { return 8; }
    }

    public static class Flowing extends WaterFluid {
        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }

        @Override
        public boolean isSource(FluidState state) { return false; }

        @Override
        public int getAmount(FluidState state) { return state.getValue(LEVEL); }
    }
}
