// Stand-in for Minecraft's RegistryAccess: the set of registries a server or level knows, found by key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(java.util.List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(Registry::key); }

    default Frozen freeze() { return this instanceof Frozen f ? f : new ImmutableRegistryAccess(registries().toList()); }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(registries.stream().map(r -> (Registry<?>) r).toList());
    }

    /** Stand-in: the built-in registries plus the data-driven ones (damage types, biomes, ...) kept by this access. */
    static Frozen game() { return ImmutableRegistryAccess.GAME; }

    interface Frozen extends RegistryAccess {
    }

    class ImmutableRegistryAccess implements Frozen {
        static final ImmutableRegistryAccess GAME = new ImmutableRegistryAccess(java.util.List.of(), true);

        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
        private final boolean game;

        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> registries) { this(registries, false); }

        private ImmutableRegistryAccess(java.util.List<? extends Registry<?>> registries, boolean game) {
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
            this.game = game;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> found = registries.get(key);
            // For the game access, a registry key that is neither held here nor built in gets a
            // new empty registry, which is stored and returned on later calls, so lookups never
            // come back empty there; the game's ImmutableRegistryAccess gives an empty Optional
            // for a registry it does not hold.
            if (found == null && game) {
                found = BuiltInRegistries.REGISTRY.get(key.location());
                if (found == null) {
                    found = new MappedRegistry(key);
                    registries.put(key, found);
                }
            }
            return Optional.ofNullable((Registry<E>) found);
        }

        @Override
        public synchronized Stream<Registry<?>> registries() {
            if (!game) return registries.values().stream();
            return Stream.concat(BuiltInRegistries.REGISTRY.stream(), registries.values().stream().toList().stream());
        }
    }
}
