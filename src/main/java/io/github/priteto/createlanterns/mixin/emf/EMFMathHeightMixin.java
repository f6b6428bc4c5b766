/*
 * Hands the entity Y that EMF animation math reads to EntityModelFeatures.steadyHeight and returns
 * that result instead.
 */
package io.github.priteto.createlanterns.mixin.emf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.priteto.createlanterns.client.grip.EntityModelFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Passes the entity height EMF animations read through
 *  {@link EntityModelFeatures#steadyHeight}. */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.animation.math.EMFMath", remap = false)
abstract class EMFMathHeightMixin {

    /**
     * With require = 0, a missing getEntityY leaves EMF unchanged instead of failing the mixin
     * config.
     */
    @ModifyReturnValue(method = "getEntityY()F", at = @At("RETURN"), require = 0)
    private static float createlanterns$steadyOnDecks(float y) {
        return EntityModelFeatures.steadyHeight(y);
    }
}
