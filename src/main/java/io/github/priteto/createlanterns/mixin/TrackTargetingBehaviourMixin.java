/*
 * Stops an edge point from being created when HardLightRails.blocksTrains holds at either the
 * behaviour's own block or the track position it targets.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;

import io.github.priteto.createlanterns.construct.HardLightRails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No edge point is created where the block or its targeted track is on hard
 * light.
 */
@Mixin(TrackTargetingBehaviour.class)
abstract class TrackTargetingBehaviourMixin {

    /**
     * Cancelled at HEAD with a null result, so the creation logic after HEAD never runs.
     */
    @Inject(
        method = "createEdgePoint",
        at = @At("HEAD"),
        cancellable = true
    )
    private void createlanterns$noneOnHardLight(CallbackInfoReturnable<TrackEdgePoint> cir) {
        // The cast through Object exposes the behaviour's world and positions.
        TrackTargetingBehaviour<?> self = (TrackTargetingBehaviour<?>) (Object) this;
        // Two positions are checked: getPos for the block and getGlobalPosition for the targeted
        // track. Hard light at either one is enough.
        if (HardLightRails.blocksTrains(self.getWorld(), self.getPos())
            || HardLightRails.blocksTrains(self.getWorld(), self.getGlobalPosition())) {
            // A null return means no edge point is created for this behaviour.
            cir.setReturnValue(null);
        }
    }
}
