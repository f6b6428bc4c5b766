/*
 * Skips a trial spawner's whole server tick whenever SableConstructs.isHardLight reports its
 * position. With no tick, the spawner does no work at all there.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A trial spawner that is hard light does not tick on the server. */
@Mixin(TrialSpawner.class)
abstract class TrialSpawnerMixin {

  @Inject(method = "tickServer", at = @At("HEAD"), cancellable = true)
  private void createlanterns$noSpawningFromHardLight(ServerLevel level, BlockPos pos, boolean ominous,
      CallbackInfo ci) {
    // The check runs at the head of every tick. Cancelling here means no part of tickServer runs
    // for that call.
    if (SableConstructs.isHardLight(level, pos)) {
      ci.cancel();
    }
  }
}
