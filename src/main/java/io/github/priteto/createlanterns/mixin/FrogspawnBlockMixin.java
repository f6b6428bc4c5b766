/*
 * Cancels the frogspawn block's tick on hard light, so it does not hatch there.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FrogspawnBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frogspawn on hard light skips its tick, so it never hatches.
 */
@Mixin(FrogspawnBlock.class)
abstract class FrogspawnBlockMixin {

    /**
     * The whole tick is cancelled at its head; frogspawn at any other position ticks normally.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noHatchingHardLight(BlockState state, ServerLevel level, BlockPos pos,
                                                    RandomSource random, CallbackInfo ci) {
        // The level is a ServerLevel here, so this check only runs on the server.
        if (SableConstructs.isHardLight(level, pos)) ci.cancel();
    }
}
