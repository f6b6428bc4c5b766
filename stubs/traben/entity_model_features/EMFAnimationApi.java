// Stand-in for Entity Model Features' animation API: keeps registered hooks and pause conditions and the entity being animated.
package traben.entity_model_features;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

public final class EMFAnimationApi {
    public static final int API_VERSION = 10;

    private static final List<EMFAnimationHook> HOOKS = new CopyOnWriteArrayList<>();
    private static final List<Predicate<Object>> PAUSES = new CopyOnWriteArrayList<>();
    @Nullable
    private static Object currentEntity;

    private EMFAnimationApi() {
    }

    public static int getApiVersion() {
        return API_VERSION;
    }

    public static void registerAnimationHook(EMFAnimationHook hook) {
        HOOKS.add(hook);
    }

    public static List<EMFAnimationHook> getAnimationHooks() {
        return HOOKS;
    }

    public static boolean registerPauseCondition(Predicate<Object> condition) {
        return PAUSES.add(condition);
    }

    public static boolean isPaused(Object subject) {
        for (Predicate<Object> pause : PAUSES) if (pause.test(subject)) return true;
        return false;
    }

    @Nullable
    public static Object getCurrentEntity() {
        return currentEntity;
    }

    public static void setCurrentEntity(@Nullable Object entity) {
        currentEntity = entity;
    }

    public abstract static class EMFAnimationHook {
        public record AnimationContext(Object animatingModelRoot, @Nullable Object entity) {
        }

        public boolean onAnimationStart(AnimationContext context, boolean isCancelledByHook) {
            return true;
        }

        public void onAnimationEnd(AnimationContext context, boolean wasCancelledByHook) {
        }
    }
}
