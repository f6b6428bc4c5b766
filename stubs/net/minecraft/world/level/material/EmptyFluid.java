// Stand-in for Minecraft's EmptyFluid: no fluid; its block is air.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyFluid extends Fluid {
    @Override
    public Item getBucket() { return Items.AIR; }

    @Override
    public boolean isSource(FluidState state) { return false; }

    @Override
    public int getAmount(FluidState state) { return 0; }

    @Override
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value(); }

    @Override
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    @Override
    protected boolean isEmpty() { return true; }
}
