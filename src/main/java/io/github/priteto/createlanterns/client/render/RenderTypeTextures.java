package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.mixin.client.CompositeRenderTypeAccessor;
import io.github.priteto.createlanterns.mixin.client.CompositeStateAccessor;
import io.github.priteto.createlanterns.mixin.client.EmptyTextureStateShardAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Reads what a render type draws with, following wrapper render types down to the one they wrap.
 */
public final class RenderTypeTextures {
    /** Names of the no-argument interface methods that may hand back a wrapped render type. */
    private static final String[] UNWRAP_GETTERS = {"unwrap", "get"};

    /** How many render types, wrappers included, are looked at before giving up. */
    private static final int UNWRAP_LIMIT = 4;

    /**
     * The unwrapping getter per concrete render type class, found once: the first interface method named in
     * {@link #UNWRAP_GETTERS} that returns a render type, or empty when there is none.
     */
    private static final ClassValue<Optional<MethodHandle>> UNWRAP = new ClassValue<>() {
        @Override
        protected Optional<MethodHandle> computeValue(Class<?> type) {
            // Walks the class and its superclasses, asking each one's directly declared
            // interfaces. ClassValue caches the answer per class.
            for (Class<?> found = type; found != null; found = found.getSuperclass()) {
                for (Class<?> inter : found.getInterfaces()) {
                    for (String getter : UNWRAP_GETTERS) {
                        try {
                            // getMethod finds only public methods, including those inherited from
                            // superinterfaces.
                            Method m = inter.getMethod(getter);
                            // A getter of the same name that returns something other than a render
                            // type is passed over.
                            if (!RenderType.class.isAssignableFrom(m.getReturnType())) continue;
                            // The public lookup can reach only public members. An inaccessible one
                            // throws IllegalAccessException, and the search goes on.
                            return Optional.of(MethodHandles.publicLookup().unreflect(m));
                        } catch (NoSuchMethodException | IllegalAccessException ignored) {
                            // keep looking
                        }
                    }
                }
            }
            return Optional.empty();
        }
    };

    private RenderTypeTextures() {}

    /**
     * Whether {@code type}, or a render type it wraps, is one of vanilla's glint render types.
     */
    public static boolean glint(RenderType type) {
        // The depth limit ends the loop even when a wrapper hands back itself or loops through
        // others.
        for (int depth = 0; depth < UNWRAP_LIMIT && type != null; depth++) {
            // Compared by identity with the instances these methods return.
            if (type == RenderType.glint()
                    || type == RenderType.glintTranslucent()
                    || type == RenderType.entityGlint()
                    || type == RenderType.entityGlintDirect()
                    || type == RenderType.armorEntityGlint()) {
                return true;
            }
            RenderType inner = unwrap(type);
            type = inner;
        }
        return false;
    }

    /**
     * The texture of the first composite render type found in {@code type} or what it wraps, or null
     * when there is none within the depth limit or it has no texture.
     */
    public static @Nullable ResourceLocation of(RenderType type) {
        for (int depth = 0; depth < UNWRAP_LIMIT && type != null; depth++) {
            // The first composite found ends the search, even when it has no texture.
            if (type instanceof CompositeRenderTypeAccessor composite) {
                RenderStateShard.EmptyTextureStateShard texture = ((CompositeStateAccessor) (Object) composite.createlanterns$state())
                        .createlanterns$textureState();
                return ((EmptyTextureStateShardAccessor) texture).createlanterns$cutoutTexture().orElse(null);
            }
            type = unwrap(type);
        }
        return null;
    }

    private static @Nullable RenderType unwrap(RenderType type) {
        Optional<MethodHandle> getter = UNWRAP.get(((Object) type).getClass());
        if (getter.isEmpty()) return null;
        try {
            // Calls the getter with type as its receiver.
            return (RenderType) getter.get().invoke(type);
        } catch (Throwable t) {
            // A getter that throws ends the unwrapping.
            return null;
        }
    }
}
