// Stand-in for Minecraft's HolderLookup: lists and finds registry entries; Provider finds lookups by registry key.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }

    Stream<HolderSet.Named<T>> listTags();

    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }

    interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistries();

        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            return this.<T>lookup(registry).orElseThrow(() -> new IllegalStateException("Registry " + registry.location() + " not found"));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }

        default HolderGetter.Provider asGetterLookup() {
            Provider self = this;
            return new HolderGetter.Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<HolderGetter<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                    return self.<E>lookup(key).map(l -> (HolderGetter<E>) l);
                }
            };
        }

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            Map<ResourceKey<? extends Registry<?>>, RegistryLookup<?>> map = new LinkedHashMap<>();
            // A later lookup with the same registry key replaces an earlier one, and registries
            // keep their input order; the game's Provider.create collects into an unmodifiable
            // map, which throws IllegalStateException on a duplicate key.
            lookups.forEach(l -> map.put(l.key(), l));
            return new Provider() {
                @Override
                public Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return map.keySet().stream(); }

                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<RegistryLookup<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                    return Optional.ofNullable((RegistryLookup<E>) map.get(key));
                }
            };
        }
    }
}
