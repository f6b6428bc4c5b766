/*
 * After vanilla has fully set up the camera, ViewRig.placeEye gets a chance to move a first-person
 * eye. It is given the camera, level, entity and the position vanilla chose. If it returns a new
 * position, that replaces the old one; a null result leaves it alone.
 */
package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.view.ViewRig;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves the first-person eye to where {@link ViewRig} places it. */
@Mixin(Camera.class)
abstract class CameraMixin {

    @Shadow public abstract Vec3 getPosition();
    @Shadow protected abstract void setPosition(Vec3 position);

    /**
     * Injecting at TAIL means vanilla's own positioning has already run, so the position set here
     * is the final one.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void createlanterns$moveEye(BlockGetter level, Entity entity,
                                        boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        if (detached) return; // third-person views are left alone
        Vec3 eye = ViewRig.placeEye((Camera) (Object) this, level, entity, getPosition());
        // A null result from placeEye keeps the position vanilla computed.
        if (eye != null) setPosition(eye);
    }
}
