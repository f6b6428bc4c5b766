// Stand-in for Minecraft's Registry: values kept under ids, with holders, tags and (NeoForge) data maps.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T get(ResourceKey<T> key);

    T get(ResourceLocation id);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Set<ResourceKey<T>> registryKeySet();

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    default boolean containsValue(T value) { return getKey(value) != null; }

    int size();

    Stream<T> stream();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }

    default Optional<Holder.Reference<T>> getHolder(int id) {
        T value = byId(id);
        return value == null ? Optional.empty() : getResourceKey(value).flatMap(this::getHolder);
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Stream<Holder.Reference<T>> holders();

    Holder<T> wrapAsHolder(T value);

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }

    Stream<TagKey<T>> getTagNames();

    /** Stand-in hook: sets the members of a tag (the game's data loading would do this). */
    void bindTag(TagKey<T> tag, java.util.Collection<T> values);

    HolderLookup.RegistryLookup<T> asLookup();

    default HolderOwner<T> holderOwner() { return asLookup(); }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> {
            T value = get(id);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown registry key in " + key() + ": " + id);
        }, this::getKey);
    }

    default Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                h -> h.unwrapKey().map(ResourceKey::location).orElse(null));
    }

    <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type);

    default <A> A getData(DataMapType<T, A> type, ResourceKey<T> key) { return getDataMap(type).get(key); }

    /** Stand-in hook: sets one data map value (the game's data loading would do this). */
    <A> void setData(DataMapType<T, A> type, ResourceKey<T> key, A value);

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }
}
