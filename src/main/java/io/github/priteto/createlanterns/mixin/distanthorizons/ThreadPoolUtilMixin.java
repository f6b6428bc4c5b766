package io.github.priteto.createlanterns.mixin.distanthorizons;

import io.github.priteto.createlanterns.compat.DistantHorizons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets Distant Horizons keep building while the ring flies: the camera is reported as
 *  not moving fast whenever {@link DistantHorizons#shouldBuildWhileFlying} says so. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil", remap = false)
abstract class ThreadPoolUtilMixin {

    /**
     * Setting a value at HEAD skips DH's own check. Otherwise the original runs unchanged. The
     * descriptor selects the no-argument boolean method.
     */
    @Inject(method = "cameraMovingFast()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createlanterns$ringFlies(CallbackInfoReturnable<Boolean> cir) {
        if (DistantHorizons.shouldBuildWhileFlying()) {
            cir.setReturnValue(false);
        }
    }
}
