package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.CreateLanterns;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * What Iris is drawing right now, reached reflectively. Without Iris, or with one older than
 * {@link IrisVersion#OLDEST}, no shader pack is in use and every answer is no.
 */
public final class IrisCompat {
    public static final String MOD_ID = "iris";

    private IrisCompat() {
    }

    /** Whether a shader pack is loaded and drawing. */
    public static boolean shaderPackInUse() {
        return Iris.READY && Iris.ask(Iris.packInUse, Iris.api);
    }

    /** Whether the shader pack's shadow pass is being drawn. */
    public static boolean renderingShadows() {
        return Iris.READY && Iris.ask(Iris.shadowPass, Iris.api);
    }

    /** Whether Iris is drawing the first-person hands in passes of its own. */
    public static boolean drawingHands() {
        return Iris.READY && Iris.hands != null && Iris.ask(Iris.handsActive, Iris.hands);
    }

    /** Whether the hand pass being drawn is the solid one, not the see-through one. */
    public static boolean drawingSolidHands() {
        return drawingHands() && Iris.ask(Iris.handsSolid, Iris.hands);
    }

    /**
     * Whether Iris draws a hand holding {@code stack} in its see-through pass: a block item whose
     * block is drawn in the translucent layer.
     */
    public static boolean seeThroughHand(ItemStack stack) {
        return stack.getItem() instanceof BlockItem block
                && ItemBlockRenderTypes.getChunkRenderType(block.getBlock().defaultBlockState()) == RenderType.translucent();
    }

    /**
     * Iris's version as its mod file declares it, or null when Iris is not here.
     */
    static String version() {
        ModList mods = ModList.get();
        if (mods == null || !mods.isLoaded(MOD_ID)) return null;
        var file = mods.getModFileById(MOD_ID);
        if (file == null) return null;
        for (IModInfo mod : file.getMods()) {
            if (MOD_ID.equals(mod.getModId())) return mod.getVersion().toString();
        }
        return null;
    }

    /** Every reference reflective, hooked once on first use; a failed hook is not retried. */
    private static final class Iris {
        static Object api;
        static Method packInUse;
        static Method shadowPass;
        /** The hand renderer and its questions; the hands stay unknown when these are missing. */
        static Object hands;
        static Method handsActive;
        static Method handsSolid;

        static final boolean READY = hook();

        private static boolean warned;

        private static boolean hook() {
            String version = version();
            if (version == null) return false;
            if (IrisVersion.tooOld(version)) {
                CreateLanterns.LOGGER.warn("Iris {} is older than {}; holograms and hard light are drawn as if no shader pack were in use",
                        version, IrisVersion.OLDEST);
                return false;
            }
            try {
                Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = apiClass.getMethod("getInstance").invoke(null);
                packInUse = apiClass.getMethod("isShaderPackInUse");
                shadowPass = apiClass.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                CreateLanterns.LOGGER.warn("Iris is here but its API isn't what was expected ({}); drawing as if no shader pack were in use",
                        e.toString());
                return false;
            }
            try {
                Class<?> handClass = Class.forName("net.irisshaders.iris.pipeline.HandRenderer");
                hands = handClass.getField("INSTANCE").get(null);
                handsActive = handClass.getMethod("isActive");
                handsSolid = handClass.getMethod("isRenderingSolid");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // The packs still work; only the hand passes go unseen.
                hands = null;
                CreateLanterns.LOGGER.warn("Iris's hand passes couldn't be found ({}); held hard light is drawn in both", e.toString());
            }
            return true;
        }

        /** A yes-or-no question to Iris; a failure answers no, and only the first is logged. */
        static boolean ask(Method question, Object of) {
            try {
                return (Boolean) question.invoke(of);
            } catch (ReflectiveOperationException | RuntimeException e) {
                if (!warned) {
                    warned = true;
                    CreateLanterns.LOGGER.warn("Iris didn't answer what was asked of it ({})", e.toString());
                }
                return false;
            }
        }
    }
}
