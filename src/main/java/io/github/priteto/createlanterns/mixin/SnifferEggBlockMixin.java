/*
 * Stops a sniffer egg's scheduled tick when SableConstructs reports hard light at its position.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SnifferEggBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A sniffer egg on hard light does not hatch.
 */
@Mixin(SnifferEggBlock.class)
abstract class SnifferEggBlockMixin {

    /**
     * Cancelling at HEAD skips the whole tick, so the egg neither moves to its next hatch stage
     * nor hatches.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noHatchingHardLight(
        BlockState state,
        ServerLevel level,
        BlockPos pos,
        RandomSource random,
        CallbackInfo ci
    ) {
        // The check is repeated on each scheduled tick, so the egg resumes if the hard light is
        // gone.
        if (SableConstructs.isHardLight(level, pos)) {
            ci.cancel();
        }
    }
}
