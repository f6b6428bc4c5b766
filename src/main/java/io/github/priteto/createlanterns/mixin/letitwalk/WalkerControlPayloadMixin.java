/*
 * Cancels Let It Walk's walker drive handling for a player whom HardLightWalkers.mayDrive refuses
 * for that walker core, so their controls are ignored.
 */
package io.github.priteto.createlanterns.mixin.letitwalk;

import io.github.priteto.createlanterns.construct.HardLightWalkers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops walker controls from a player who, per {@link HardLightWalkers#mayDrive}, may not
 * drive that walker.
 */
@Pseudo
@Mixin(targets = "dev.letitwalk.network.WalkerControlPayload", remap = false)
abstract class WalkerControlPayloadMixin {

    @Inject(method = "drive", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createlanterns$onlyItsMakerDrives(@Coerce Object controls,
            ServerPlayer player, @Coerce BlockEntity core, CallbackInfo ci) {
        // A refused player's controls are dropped.
        if (!HardLightWalkers.mayDrive(player, core)) {
            ci.cancel();
        }
    }
}
