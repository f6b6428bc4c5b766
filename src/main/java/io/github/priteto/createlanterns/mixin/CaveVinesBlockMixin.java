/*
 * One mixin targets both cave vine classes, the tip and the plant body, since berries can be
 * picked from either. Its useWithoutItem hook answers PASS before the picking code runs whenever
 * the clicked vine is on a hard-light position.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CaveVinesBlock;
import net.minecraft.world.level.block.CaveVinesPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No berries are picked from a hard-light cave vine.
 */
@Mixin({CaveVinesBlock.class, CaveVinesPlantBlock.class})
abstract class CaveVinesBlockMixin {

    @Inject(
            method = "useWithoutItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$noBerriesFromHardLight(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Only the position is checked; the vine's berry state and the player do not change the
        // outcome.
        if (SableConstructs.isHardLight(level, pos)) {
            // PASS leaves the vine's state untouched and drops no berries.
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
