/*
 * Registers one global loot modifier serializer under the name hard_light in the createlanterns
 * namespace, with HardLightLoot's existing CODEC as the value. register(modBus) must be called
 * during mod construction so the entry exists when NeoForge reads loot modifiers.
 */
package io.github.priteto.createlanterns.registry;

import com.mojang.serialization.MapCodec;

import io.github.priteto.createlanterns.construct.HardLightLoot;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Global loot modifier serializers. */
public final class GLLootModifiers {

    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "createlanterns");

    private GLLootModifiers() {}

    /**
     * The supplier hands back the already-built HardLightLoot.CODEC each time instead of creating
     * a new codec.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<HardLightLoot>>
            HARD_LIGHT = LOOT_MODIFIERS.register("hard_light", () -> HardLightLoot.CODEC);

    public static void register(IEventBus modBus) {
        LOOT_MODIFIERS.register(modBus);
    }
}
