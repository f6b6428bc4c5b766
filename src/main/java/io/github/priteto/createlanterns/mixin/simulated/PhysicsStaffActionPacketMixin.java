/*
 * Puts a condition on the toggleLock call in the staff action packet's handler. The lock toggles
 * only when HardLightMachines.canStaffHold allows that player's UUID on that body in the handling
 * level.
 */
package io.github.priteto.createlanterns.mixin.simulated;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;

import io.github.priteto.createlanterns.construct.HardLightMachines;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The staff may only toggle the lock on a body its player is allowed
 * to hold.
 */
@Mixin(PhysicsStaffActionPacket.class)
abstract class PhysicsStaffActionPacketMixin {

    @WrapWithCondition(method = "handle", require = 0,
        at = @At(value = "INVOKE",
            target = "Ldev/simulated_team/simulated/content/physics_staff/"
                + "PhysicsStaffServerHandler;toggleLock(Ljava/util/UUID;)V"))
    private boolean createlanterns$locksOnlyWhatItMay(
        PhysicsStaffServerHandler staff, UUID body,
        @Local Player player, @Local ServerLevel level) {
            // A false answer skips just the toggleLock call while the rest of handle still runs.
            // The player and level come from handle's locals, picked by type.
            return HardLightMachines.canStaffHold(level, player.getUUID(), body);
    }
}
