/*
 * Cancels the dragon egg's teleport at its head whenever the egg sits on a hard-light position, so
 * clicking or hitting it leaves it where it is.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DragonEggBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A hard-light dragon egg does not teleport.
 */
@Mixin(DragonEggBlock.class)
abstract class DragonEggBlockMixin {

    @Inject(
            method = "teleport",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$hardLightHolds(BlockState state, Level level, BlockPos pos, CallbackInfo ci) {
        if (SableConstructs.isHardLight(level, pos)) {
            // The whole teleport body is skipped, so no new spot is searched for and no particles
            // are sent.
            ci.cancel();
        }
    }
}
