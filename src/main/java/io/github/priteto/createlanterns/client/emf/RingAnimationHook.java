package io.github.priteto.createlanterns.client.emf;

import io.github.priteto.createlanterns.client.grip.EntityModelFeatures;

import traben.entity_model_features.EMFAnimationApi;

/**
 * EMF animation hook that hands each animated model root to {@link EntityModelFeatures} before and after EMF animates it.
 * Any failure is passed to {@link EntityModelFeatures#fail} and never cancels the animation.
 */
final class RingAnimationHook extends EMFAnimationApi.EMFAnimationHook {

    private RingAnimationHook() {
    }

    static void register() throws Exception {
        EMFAnimationApi.registerAnimationHook(new RingAnimationHook());
    }

    @Override
    public boolean onAnimationStart(AnimationContext context, boolean isCancelledByHook) {
        // Throwable is caught so nothing from the ring code reaches EMF's animation pass.
        try {
            EntityModelFeatures.beforePack(context.animatingModelRoot());
        } catch (Throwable e) {
            EntityModelFeatures.fail(e);
        }
        // Always true, whatever the ring code did and whether another hook cancelled.
        return true;
    }

    @Override
    public void onAnimationEnd(AnimationContext context, boolean wasCancelledByHook) {
        try {
            // Runs even when another hook cancelled the animation, so every beforePack is matched.
            EntityModelFeatures.afterPack(context.animatingModelRoot());
        } catch (Throwable e) {
            EntityModelFeatures.fail(e);
        }
    }
}
