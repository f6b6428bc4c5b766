// Stand-in for Minecraft's LavaFluid: lava as source and flowing forms; no spreading here.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Lava over this stub's FlowingFluid keeps drop-off 1 and tick delay 5; the game's lava, outside
 * ultra-warm dimensions, drops 2 and waits 30.
 */
public abstract class LavaFluid extends FlowingFluid {
    @Override
    public Fluid getFlowing() { return Fluids.FLOWING_LAVA; }

    @Override
    public Fluid getSource() { return Fluids.LAVA; }

    @Override
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return net.neoforged.neoforge.common.NeoForgeMod.LAVA_TYPE.value(); }

    @Override
    public Item getBucket() { return Items.LAVA_BUCKET; }

    @Override
    protected BlockState createLegacyBlock(FluidState state) { return legacyBlock(Blocks.LAVA.defaultBlockState(), state); }

    public static class Source extends LavaFluid {
        @Override
        public boolean isSource(FluidState state) { return true; }

        @Override
        public int getAmount(FluidState state) { return 8; }
    }

    public static class Flowing extends LavaFluid {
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
