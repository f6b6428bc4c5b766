/*
 * Cancels a turtle egg's random tick at any position SableConstructs.isHardLight reports. That
 * tick is where vanilla cracks and hatches eggs, so no progress is made. Other blocks' ticks are
 * untouched.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A turtle egg that is hard light skips its random ticks, so it never hatches. */
@Mixin(TurtleEggBlock.class)
abstract class TurtleEggBlockMixin {

  @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
  private void createlanterns$noHatchingHardLight(BlockState state, ServerLevel level, BlockPos pos,
      RandomSource random, CallbackInfo ci) {
    // The check runs before any vanilla logic. A cancelled call leaves the block state exactly as
    // it was.
    if (SableConstructs.isHardLight(level, pos)) {
      ci.cancel();
    }
  }
}
