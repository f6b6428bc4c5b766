package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.HardLightItems;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A slot refuses a hard-light copy unless it is a slot of a player's own inventory.
 */
@Mixin(Slot.class)
abstract class SlotMixin {

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void createlanterns$keepHardLight(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (!HardLightItems.mayPlaceIn((Slot) (Object) this, stack)) cir.setReturnValue(false);
    }
}
