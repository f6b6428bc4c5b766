/*
 * Checks each drag step at its head against HardLightMachines.canStaffHold, using the handler's
 * own level. A refused step stops the player's whole drag and cancels that step.
 */
package io.github.priteto.createlanterns.mixin.simulated;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import io.github.priteto.createlanterns.construct.HardLightMachines;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The staff may only drag a body its player is allowed to hold.
 */
@Mixin(PhysicsStaffServerHandler.class)
abstract class PhysicsStaffServerHandlerMixin {

    @Shadow
    private ServerLevel level;

    @Inject(method = "drag", at = @At("HEAD"), cancellable = true, require = 0)
    private void createlanterns$dragsOnlyWhatItMay(UUID player, UUID body,
                                                   Vector3dc globalAnchor,
                                                   Vector3dc localAnchor,
                                                   Quaterniondc orientation,
                                                   CallbackInfo ci) {
        // A null level skips the check entirely, so that drag step proceeds.
        if (level == null || HardLightMachines.canStaffHold(level, player, body)) return;

        // End the whole drag, not only this step.
        ((PhysicsStaffServerHandler)(Object)this).stopDragging(player);
        // Cancelled after stopDragging so the refused step's movement is not applied either.
        ci.cancel();
    }
}
