package io.github.priteto.createlanterns.mixin.cosmonautics;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.construct.Crossings;

import java.util.Collection;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a {@link Crossings} window at the start of {@code WarpSubLevels} and closes it at the end.
 * <p>
 * {@code @Pseudo} with {@code require = 0}, so nothing is applied when the target is absent.
 */
@Pseudo
@Mixin(targets = "dev.egg.SubLevelWarper", remap = false)
abstract class SubLevelWarperMixin {

    /**
     * The window opens before any sub-level moves and holds both levels, the moving sub-levels,
     * the centre of mass and the target position for the whole warp.
     */
    @Inject(method = "WarpSubLevels", at = @At("HEAD"), require = 0)
    private static void createlanterns$crossing(Collection<SubLevel> subLevels, ServerSubLevelContainer source,
                                                ServerSubLevelContainer target, Vector3d centerOfMass,
                                                Vector3d targetPosition, CallbackInfo ci) {
        // The source and target containers give the departure and arrival levels.
        Crossings.begin(source.getLevel(), target.getLevel(), subLevels, centerOfMass, targetPosition);
    }

    /**
     * end takes no arguments. The parameters are listed only so the signature matches
     * WarpSubLevels.
     */
    @Inject(method = "WarpSubLevels", at = @At("TAIL"), require = 0)
    private static void createlanterns$crossed(Collection<SubLevel> subLevels, ServerSubLevelContainer source,
                                               ServerSubLevelContainer target, Vector3d centerOfMass,
                                               Vector3d targetPosition, CallbackInfo ci) {
        Crossings.end();
    }
}
