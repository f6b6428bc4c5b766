package io.github.priteto.createlanterns.client.emf;

import java.util.function.Predicate;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import traben.entity_model_features.EMFAnimationApi;
import traben.entity_model_features.models.IEMFModel;
import traben.entity_model_features.models.animation.state.EMFEntityRenderState;
import traben.entity_model_features.models.animation.state.EMFState;
import traben.entity_texture_features.features.state.ETFState;

/**
 * The place this mod touches the API of {@code entity_model_features}; only to be loaded when EMF is installed.
 */
public final class EmfBridge {

    /**
     * The lowest API version that carries the animation hook.
     */
    private static final int HOOKS = 10;

    private EmfBridge() {
    }

    /**
     * Registers the animation hook where the API has it, and otherwise the pause condition.
     *
     * @return whether the animation hook was registered
     */
    public static boolean register(Predicate<Object> pause) throws Exception {
        // The hook lives in its own class, so it is only loaded once this version check has
        // passed.
        if (EMFAnimationApi.getApiVersion() >= HOOKS) {
            RingAnimationHook.register();
            return true;
        }
        // Older API: only the pause condition is available.
        pause(pause);
        return false;
    }

    /**
     * Registers {@code pause} as an EMF pause condition.
     *
     * @return whether registration happened
     */
    public static boolean pause(Predicate<Object> pause) throws Exception {
        // Passes on EMF's own answer, so a refused registration returns false.
        return EMFAnimationApi.registerPauseCondition(subject -> pause.test(subject));
    }

    /**
     * The model's EMF root, if EMF set it up.
     */
    @Nullable
    public static Object root(EntityModel<?> model) {
        // Null for models that are not EMF models, or that EMF has not set up.
        return model instanceof IEMFModel emf && emf.emf$isEMFModel() ? emf.emf$getEMFRootModel() : null;
    }

    /**
     * The entity EMF is animating right now, or {@code null} if it is not an entity.
     */
    @Nullable
    public static Entity currentEntity() {
        return EMFAnimationApi.getCurrentEntity() instanceof Entity entity ? entity : null;
    }

    /**
     * Mounts EMF's manual player state as a first-person hand.
     *
     * @return whether that state is now the current one
     */
    public static boolean beginFirstPersonArm() {
        EMFEntityRenderState state = EMFEntityRenderState.manualPlayerState();
        if (state == null) return false;

        state.setIsFirstPersonHand(true);
        ETFState.mount(state);
        // Mounting is checked by reading the state back rather than assumed; false means the
        // first-person state did not take.
        return EMFState.state() == state;
    }

    /**
     * Unmounts only what {@link #beginFirstPersonArm} mounted.
     */
    public static void endFirstPersonArm() {
        EMFEntityRenderState state = EMFState.state();
        // The three checks leave alone any state that this bridge did not mount, so only a
        // first-person manual player state is unmounted.
        if (state != null && state.isManualPlayerState() && state.isFirstPersonHand()) ETFState.unMount();
    }
}
