// Stand-in for NeoForge's registry setup: finds a registry by key and fires the mod-bus registry events in order.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public final class RegistryManager {
    /** Registries made by NeoForge or the mod (through NewRegistryEvent), by key. */
    static final Map<ResourceKey<?>, Registry<?>> OWN = new LinkedHashMap<>();
    /** Every registry key a DeferredRegister was hooked to a bus for, in order. */
    static final Set<ResourceKey<? extends Registry<?>>> USED = new LinkedHashSet<>();
    /** Vanilla order, as far as it matters: what a later registry's entries may reach in their suppliers. */
    private static final List<String> ORDER = List.of("sound_event", "neoforge:fluid_type", "fluid", "mob_effect", "block",
            "neoforge:attachment_types", "data_component_type", "entity_type", "item", "block_entity_type");

    private RegistryManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        NeoForgeRegistries.ensureLoaded();
        Registry<?> own = OWN.get(key);
        if (own != null) {
            return (Registry<T>) own;
        }
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    static Registry<?> find(ResourceKey<? extends Registry<?>> key) {
        NeoForgeRegistries.ensureLoaded();
        Registry<?> own = OWN.get(key);
        return own != null ? own : BuiltInRegistries.REGISTRY.get(key.location());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> plain(ResourceKey<? extends Registry<?>> key) {
        Registry<?> registry = new RegistryBuilder((ResourceKey) key).create();
        addOwn(registry);
        return registry;
    }

    static void addOwn(Registry<?> registry) {
        OWN.put(registry.key(), registry);
    }

    /** Fires NewRegistryEvent, then one RegisterEvent per registry used, on the given mod buses. */
    public static void postRegistryEvents(IEventBus... modBuses) {
        NewRegistryEvent made = new NewRegistryEvent();
        for (IEventBus bus : modBuses) {
            bus.post(made);
        }
        made.fill();
        for (ResourceKey<? extends Registry<?>> key : registrationOrder()) {
            Registry<?> registry = find(key);
            if (registry == null) {
                // A registry owned by a mod that is not run here: made plain, as its owner would.
                registry = plain(key);
            }
            RegisterEvent event = new RegisterEvent(key, registry);
            for (IEventBus bus : modBuses) {
                bus.post(event);
            }
        }
    }

    private static List<ResourceKey<? extends Registry<?>>> registrationOrder() {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : USED) {
            if (OWN.containsKey(key) && !key.location().getNamespace().equals("neoforge")) {
                order.add(key);
            }
        }
        for (String name : ORDER) {
            ResourceLocation location = ResourceLocation.parse(name);
            for (ResourceKey<? extends Registry<?>> key : USED) {
                if (key.location().equals(location) && !order.contains(key)) {
                    order.add(key);
                }
            }
        }
        for (ResourceKey<? extends Registry<?>> key : USED) {
            if (!order.contains(key)) {
                order.add(key);
            }
        }
        return order;
    }
}
