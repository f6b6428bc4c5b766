/*
 * Sends three kinds of client particle through HardLightExhaust: block-break particles, block-hit
 * particles, and any particle created through createParticle. Whenever the helper returns true,
 * vanilla's particles for that call are skipped. Every injection has require = 0, so loading still
 * succeeds if a target method is not found.
 */
package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.fx.HardLightExhaust;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hard-light blocks shatter instead of showing the usual break and hit particles. */
@Mixin(ParticleEngine.class)
abstract class ParticleEngineMixin {

  @Inject(method = "destroy", at = @At("HEAD"), cancellable = true, require = 0)
  private void createlanterns$shattersInLight(BlockPos pos, BlockState state, CallbackInfo ci) {
    // A full break passes 14 to tryShatterBlock. A true result means the helper took the position,
    // so vanilla break particles are skipped.
    if (HardLightExhaust.tryShatterBlock(pos, 14)) {
      ci.cancel();
    }
  }

  @Inject(method = "addBlockHitEffects", at = @At("HEAD"), cancellable = true, require = 0)
  private void createlanterns$chipsInLight(BlockPos pos, BlockHitResult hit, CallbackInfo ci) {
    // A hit passes 1 instead of the 14 used for a break. As with a break, a true result skips
    // vanilla's hit particles.
    if (HardLightExhaust.tryShatterBlock(pos, 1)) {
      ci.cancel();
    }
  }

  /** Particles given off inside a construct are drawn in its hard light instead; none is made then. */
  @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true, require = 0)
  private void createlanterns$inHardLight(ParticleOptions options, double x, double y, double z,
      double xs, double ys, double zs, CallbackInfoReturnable<Particle> cir) {
    // A true result cancels createParticle and makes it return null, so no vanilla particle is
    // built for these options.
    if (HardLightExhaust.tryReplaceParticle(options, x, y, z, xs, ys, zs)) {
      cir.setReturnValue(null);
    }
  }
}
