/*
 * Skips placing fake tracks along a track's curve when the track entity is on hard light. Calls
 * that remove fake tracks still go ahead.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlockEntity;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A track on hard light places no fake tracks along its curve; removing them
 * still runs.
 */
@Mixin(TrackBlockEntity.class)
abstract class TrackBlockEntityMixin {

    /**
     * The same method places or removes depending on remove, so only one direction is blocked.
     */
    @Inject(method = "manageFakeTracksAlong", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noMarkersOnHardLight(BezierConnection curve, boolean remove, CallbackInfo ci) {
        // The cast through Object gives access to BlockEntity's level and position.
        BlockEntity self = (BlockEntity) (Object) this;
        // Removal always proceeds, so fake tracks that already exist can still be cleared. With no
        // level, placement proceeds.
        if (!remove && self.getLevel() != null && SableConstructs.isHardLight(self.getLevel(), self.getBlockPos())) {
            ci.cancel();
        }
    }
}
