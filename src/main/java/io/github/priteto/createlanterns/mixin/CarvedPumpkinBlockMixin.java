/*
 * Cancels trySpawnGolem at its head whenever the pumpkin's own position is hard light. The
 * surrounding blocks are then never checked for a golem pattern.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarvedPumpkinBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A carved pumpkin placed as hard light builds no golem.
 */
@Mixin(CarvedPumpkinBlock.class)
abstract class CarvedPumpkinBlockMixin {

    @Inject(
            method = "trySpawnGolem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$noGolemOfHardLight(Level level, BlockPos placed, CallbackInfo ci) {
        if (SableConstructs.isHardLight(level, placed)) {
            // Cancelling this void method just returns early, so the pumpkin stays placed as it
            // is.
            ci.cancel();
        }
    }
}
