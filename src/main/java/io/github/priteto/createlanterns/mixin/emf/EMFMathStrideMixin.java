package io.github.priteto.createlanterns.mixin.emf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.priteto.createlanterns.client.grip.EntityModelFeatures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Passes the limb distance EMF animations read through
 *  {@link EntityModelFeatures#stride}, so a held player's stride can be taken away. */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.animation.math.EMFMath", remap = false)
abstract class EMFMathStrideMixin {

    /**
     * Every limb distance EMF returns goes through stride. With require = 0, a missing method
     * leaves EMF's value untouched.
     */
    @ModifyReturnValue(method = "getLimbDistance()F", at = @At("RETURN"), require = 0)
    private static float createlanterns$noStrideHeld(float stride) {
        return EntityModelFeatures.stride(stride);
    }
}
