package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.ring.HeldEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A held entity stays where it was put: it does not teleport to its owner.
 */
@Mixin(TamableAnimal.class)
abstract class TamableAnimalMixin {

    /**
     * Cancelling at the head skips only this teleport attempt.
     */
    @Inject(method = "tryToTeleportToOwner", at = @At("HEAD"), cancellable = true)
    private void createlanterns$heldStays(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not an Entity to the
        // compiler.
        if (HeldEntities.isHeld((Entity) (Object) this)) {
            ci.cancel();
        }
    }
}
