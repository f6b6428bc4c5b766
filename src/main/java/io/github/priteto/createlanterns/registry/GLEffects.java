/*
 * Registers one heightened mob effect per band and looks those effects up by band name. HEIGHTENED
 * is built during class initialization by iterating GLRegistries.BANDS, so the band holders must
 * already exist by then. register must also hand EFFECTS to the mod bus before any effect can be
 * resolved.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.dust.HeightenedEffect;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mob effects. */
public final class GLEffects {

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "createlanterns");

    /** One heightened effect per band. */
    public static final List<DeferredHolder<MobEffect, HeightenedEffect>> HEIGHTENED = heightened();

    private GLEffects() {}

    private static List<DeferredHolder<MobEffect, HeightenedEffect>> heightened() {
        List<DeferredHolder<MobEffect, HeightenedEffect>> out = new ArrayList<>();
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.BANDS)
            out.add(EFFECTS.register("heightened_" + band.getId().getPath(), () -> new HeightenedEffect(band)));
        // List.copyOf returns an unmodifiable list, so HEIGHTENED cannot be appended to after
        // initialization.
        return List.copyOf(out);
    }

    /** The heightened effect for the band of this light (throws if no such band exists). */
    public static DeferredHolder<MobEffect, HeightenedEffect> heightened(String light) {
        // This is a linear scan that compares only id paths and ignores the namespace. A name with
        // no matching band reaches the IllegalArgumentException below.
        for (var effect : HEIGHTENED)
            if (effect.getId().getPath().equals("heightened_" + light)) return effect;
        throw new IllegalArgumentException("No heightened effect for " + light);
    }

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
    }
}
