/*
 * Makes respawning treat a bed as missing when HardLightUse.bedGone holds for the player. The
 * player is sent to the overworld's missing-respawn-block transition instead of the vanilla bed
 * lookup.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.HardLightUse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A bed whose construct is gone counts as a missing respawn block, and the
 * player respawns in the overworld.
 */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {

    /**
     * Checked at HEAD, so the vanilla search for the bed and its use never runs in that case.
     */
    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noBedOnAGoneConstruct(
        boolean keepInventory,
        DimensionTransition.PostDimensionTransition after,
        CallbackInfoReturnable<DimensionTransition> cir
    ) {
        // The cast through Object is needed because the mixin class is not a ServerPlayer to the
        // compiler.
        ServerPlayer self = (ServerPlayer) (Object) this;
        if (HardLightUse.bedGone(self)) {
            // Passes the caller's post-transition callback through unchanged.
            cir.setReturnValue(DimensionTransition.missingRespawnBlock(self.server.overworld(), self, after));
        }
    }
}
