/*
 * Stops berry picking by empty-hand use when SableConstructs reports hard light at the bush.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No berries picked from a bush on hard light.
 */
@Mixin(SweetBerryBushBlock.class)
abstract class SweetBerryBushBlockMixin {

    /**
     * Only useWithoutItem is intercepted, the path where berries are picked with no item in hand.
     */
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noBerriesFromHardLight(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // PASS means the bush drops nothing and does not change its age. The interaction is not
        // marked as handled.
        if (SableConstructs.isHardLight(level, pos)) {
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
