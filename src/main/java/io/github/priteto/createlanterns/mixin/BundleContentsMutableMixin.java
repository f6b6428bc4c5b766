/*
 * Stops a bundle's mutable contents from accepting any stack that HardLightItems marks as hard
 * light, by short-circuiting tryInsert at its head.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.HardLightItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A bundle takes no hard-light item.
 */
@Mixin(BundleContents.Mutable.class)
abstract class BundleContentsMutableMixin {

    @Inject(
            method = "tryInsert",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$keepHardLightOut(ItemStack offered, CallbackInfoReturnable<Integer> cir) {
        if (HardLightItems.isHardLight(offered)) {
            // tryInsert reports how many items were taken; 0 leaves the offered stack whole and
            // the bundle unchanged.
            cir.setReturnValue(0);
        }
    }
}
