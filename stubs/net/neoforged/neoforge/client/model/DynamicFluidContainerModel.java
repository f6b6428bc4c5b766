// Stand-in for NeoForge's DynamicFluidContainerModel: only its item tint (the held fluid's colour on layer 1) is kept.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * Only BucketItem contents are tinted here; NeoForge reads the contained fluid of any
 * fluid-handler item.
 */
public final class DynamicFluidContainerModel {
    private DynamicFluidContainerModel() {
    }

    public static class Colors implements ItemColor {
        @Override
        public int getColor(ItemStack stack, int tintIndex) {
            if (tintIndex != 1 || !(stack.getItem() instanceof BucketItem bucket) || bucket.content == Fluids.EMPTY) {
                return 0xFFFFFFFF;
            }
            return IClientFluidTypeExtensions.of(bucket.content.getFluidType()).getTintColor();
        }
    }
}
