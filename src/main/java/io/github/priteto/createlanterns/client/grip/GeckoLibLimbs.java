package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.client.geckolib.HeldBones;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** GeckoLib support: a held mob whose model GeckoLib draws has its bones posed too. */
public final class GeckoLibLimbs {

    /**
     * Read once when the class loads. A missing mod list reads as not installed.
     */
    private static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("geckolib");

    private GeckoLibLimbs() {}

    public static boolean installed() {
        return LOADED;
    }

    /** Whether GeckoLib is loaded and the bone posing was switched on by its system property. */
    public static boolean hooked() {
        // The property is read on every call. It counts as set only when its value is "true", in
        // any letter case.
        return LOADED && Boolean.getBoolean("createlanterns.geckolib.posesBones");
    }

    public static void register() {
        // This only logs. Nothing is registered with GeckoLib here.
        if (!LOADED) return;
        if (hooked()) CreateLanterns.LOGGER.info(
            "GeckoLib is installed. A held mob drawn by GeckoLib swings its limbs too");
        else CreateLanterns.LOGGER.info(
            "GeckoLib is installed but not a version from 4.6 to 4.x. A held mob drawn by GeckoLib only turns and sways");
    }

    /** Every getter below answers only when hooked: there is nothing to report without it. */
    public static int posed(@Nullable Entity entity) {
        return hooked() ? HeldBones.posed(entity) : 0;
    }

    public static float mostMoved(@Nullable Entity entity) {
        return hooked() ? HeldBones.mostMoved(entity) : 0.0F;
    }

    public static int kept() {
        return hooked() ? HeldBones.kept() : 0;
    }

    public static int lastPosedBones() {
        return hooked() ? HeldBones.lastPosedBones() : 0;
    }

    public static int lastBonesLeftChanged() {
        return hooked() ? HeldBones.lastBonesLeftChanged() : 0;
    }

    public static List<String> limbsFound() {
        return hooked() ? HeldBones.limbsFound() : List.of();
    }

    public static void forgetSeen() {
        // Does nothing unless hooked, because then nothing was tallied.
        if (hooked()) HeldBones.forgetSeen();
    }
}
