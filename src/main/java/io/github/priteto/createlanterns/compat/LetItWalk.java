package io.github.priteto.createlanterns.compat;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.CreateLanterns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/**
 * Let It Walk compatibility: reads, folds and unfolds a walker's legs through its core block
 * entity, reached reflectively. Inert without the mod.
 */
public final class LetItWalk {
    public static final String MOD_ID = "let_it_walk";

    /** The walker core block. */
    public static final ResourceLocation WALKER_CORE = ResourceLocation.fromNamespaceAndPath(MOD_ID, "walker_core");

    /** The pilot controls block. */
    public static final ResourceLocation PILOT_CONTROLS = ResourceLocation.fromNamespaceAndPath(MOD_ID, "pilot_controls");

    private LetItWalk() {}

    /**
     * Read once when the class loads. A missing mod list counts as the mod not being there.
     */
    private static final boolean LOADED = ModList.get() != null
            && ModList.get().isLoaded(MOD_ID);

    /** Whether the mod is here at all. */
    public static boolean installed() {
        return LOADED;
    }

    public static boolean isWalkerCore(BlockState state) {
        // Without the mod this is false, even for a block with the walker core's id.
        return LOADED && isWalkerCore(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** The id test behind {@link #isWalkerCore(BlockState)} — unconditional, for the map. */
    public static boolean isWalkerCore(ResourceLocation block) {
        return WALKER_CORE.equals(block);
    }

    /** Whether a block is a walker core or pilot controls; false without the mod. */
    public static boolean answersToItsMaker(BlockState state) {
        return LOADED && answersToItsMaker(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** The id test behind {@link #answersToItsMaker(BlockState)} — unconditional, for the map. */
    public static boolean answersToItsMaker(ResourceLocation block) {
        return WALKER_CORE.equals(block) || PILOT_CONTROLS.equals(block);
    }

    public static boolean isWalkerCore(BlockEntity blockEntity) {
        // LOADED is tested first, so Walkers and its reflective hook aren't set up when the mod is
        // absent. READY is tested before core, which stays null when hooking failed.
        return LOADED && Walkers.READY && Walkers.core.isInstance(blockEntity);
    }

    /** Whether this walker's legs are folded in; false when it can't be read. */
    public static boolean folded(BlockEntity core) {
        if (!isWalkerCore(core)) {
            return false;
        }
        try {
            // If the field isn't a boolean, this throws a RuntimeException that is caught, and the
            // walker reads as unfolded.
            return Walkers.folded.getBoolean(core);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Walkers.warn(e);
            return false;
        }
    }

    /** Folds a walker's legs away into its chassis (LIW's {@code WalkerFold.fold}). */
    public static void fold(BlockEntity core, ServerLevel level, ServerSubLevel hull) {
        if (!isWalkerCore(core)) {
            return;
        }
        try {
            // fold is static, hence the null receiver. The arguments must match the core, level
            // and sub-level types it was looked up with.
            Walkers.fold.invoke(null, core, level, hull);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Walkers.warn(e);
        }
    }

    /** Unfolds a walker's legs by clearing its folded flag and split signature. */
    public static void unfold(BlockEntity core) {
        if (!isWalkerCore(core)) {
            return;
        }
        try {
            // These run in this order. If clearing the flag throws, the signature is left
            // untouched.
            Walkers.folded.setBoolean(core, false);
            Walkers.splitSignature.setLong(core, 0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Walkers.warn(e);
        }
    }

    /** Every reference reflective: a missing member turns the fold handling off instead of
     *  crashing. Hooked once, on first use. */
    private static final class Walkers {
        /**
         * hook() fills these in while READY is being set up, and they stay null if it fails. Every
         * use goes through isWalkerCore, which checks READY.
         */
        static Class<?> core;
        static Field folded;
        static Field splitSignature;
        static Method fold;

        /**
         * Runs on the first touch of Walkers, once per run. A failed hook is not retried.
         */
        static final boolean READY = hook();

        private static boolean warned;

        private static boolean hook() {
            if (!LetItWalk.LOADED) {
                return false;
            }
            try {
                core = Class.forName("dev.letitwalk.content.WalkerCoreBlockEntity");
                folded = core.getField("folded");
                splitSignature = core.getField("splitSignature");
                fold = Class.forName("dev.letitwalk.walker.WalkerFold")
                        .getMethod("fold", core, ServerLevel.class, ServerSubLevel.class);
                CreateLanterns.LOGGER.info("Let It Walk found. A walker of hard light keeps its legs on while it is designed");
                return true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                CreateLanterns.LOGGER.warn("Let It Walk is here but its walkers aren't what Create: Lanterns expects ({}). A walker of hard light won't fold its legs back in",
                        e.toString());
                return false;
            }
        }

        /**
         * Only the first failure is logged, so repeated failures don't flood the log.
         */
        static void warn(Exception e) {
            if (!warned) {
                warned = true;
                CreateLanterns.LOGGER.warn("A Let It Walk walker didn't answer what Create: Lanterns asked of it ({})",
                        e.toString());
            }
        }
    }
}
