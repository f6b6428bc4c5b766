/*
 * Wraps each Pose3d.withinTolerance call in sendMovementUpdates so ShipSnapshots gets the ship and
 * Sable's own verdict, and its answer replaces Sable's.
 */
package io.github.priteto.createlanterns.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import io.github.priteto.createlanterns.calling.ship.ShipSnapshots;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sable's tolerance check for movement updates is passed through
 * {@code ShipSnapshots}, which decides whether the ship's pose counts
 * as unchanged.
 */
@Mixin(value = SubLevelTrackingSystem.class, remap = false)
abstract class SubLevelTrackingSystemMixin {

    @WrapOperation(method = "sendMovementUpdates",
        at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/companion/math/Pose3d;"
                + "withinTolerance(Ldev/ryanhcode/sable/companion/math/Pose3d;DD)Z"))
    private boolean createlanterns$sendTheRestingPoseTwice(
        Pose3d pose, Pose3d sent, double distance, double angle,
        Operation<Boolean> original, @Local ServerSubLevel ship) {
            // The original comparison always runs first with unchanged arguments.
            // ShipSnapshots.unchanged receives that boolean together with the ServerSubLevel
            // local, which @Local selects by type from the enclosing method.
            return ShipSnapshots.unchanged(ship, original.call(pose, sent, distance, angle));
    }
}
