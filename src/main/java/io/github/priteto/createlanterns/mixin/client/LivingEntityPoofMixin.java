/*
 * On the client, lets MarkVisuals.tryBurnOut take over from a living entity's poof particles, and
 * vanilla's are skipped when it returns true.
 */
package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.fx.MarkVisuals;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class LivingEntityPoofMixin {

  @Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
  private void createlanterns$burnsOut(CallbackInfo ci) {
    // The client-side test comes first, so tryBurnOut is never called on the server and server
    // behaviour stays vanilla.
    if (((LivingEntity) (Object) this).level().isClientSide && MarkVisuals.tryBurnOut((LivingEntity) (Object) this)) {
      ci.cancel();
    }
  }
}
