package io.github.priteto.createlanterns.mixin.distanthorizons;

import io.github.priteto.createlanterns.compat.DistantHorizons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Re-aims Distant Horizons LOD generation: the target position DH returns is handed
 *  to {@link DistantHorizons#ahead} and replaced when that gives a different one.
 *
 *  Targeted by string so the class need not be present. {@code require = 0} keeps this
 *  from failing the whole config when DH is absent. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.level.AbstractDhServerLevel", remap = false)
abstract class AbstractDhServerLevelMixin {

    /**
     * The position is typed as Object because DH's class is not on the compile classpath.
     * Cancellable is needed to replace the return value at RETURN.
     */
    @Inject(method = "getTargetPosForGeneration", at = @At("RETURN"), cancellable = true, require = 0)
    private void createlanterns$ahead(CallbackInfoReturnable<Object> cir) {
        Object at = cir.getReturnValue();
        Object ahead = DistantHorizons.ahead(at);
        // This is an identity check: if ahead hands back the same object, DH's value is left as it
        // was.
        if (ahead != at) {
            cir.setReturnValue(ahead);
        }
    }
}
