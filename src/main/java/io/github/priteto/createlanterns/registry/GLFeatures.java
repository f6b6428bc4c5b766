/*
 * Registers one world-generation feature under the createlanterns namespace, a lake feature that
 * takes the vanilla lake configuration. The feature becomes available only after register gives
 * the deferred register to the mod event bus.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.planet.ClearLakeFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** World-gen features. */
public final class GLFeatures {

    /**
     * ClearLakeFeature::new is used as the supplier, so the feature is constructed only when the
     * registry event fires, not at class load.
     */
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "createlanterns");

    /** A lake feature using the vanilla lake configuration. */
    public static final DeferredHolder<Feature<?>, Feature<LakeFeature.Configuration>>
            LAKE = FEATURES.register("lake", ClearLakeFeature::new);

    private GLFeatures() {}

    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }
}
