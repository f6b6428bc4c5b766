// Stand-in for Minecraft's DataComponentPatch: changes against an item's default components (set values and removals).
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType type = e.getKey();
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || type.codec() == null) continue;
                if (e.getValue().isPresent()) {
                    DataResult<T> value = type.codec().encodeStart(ops, e.getValue().get());
                    if (value.error().isPresent()) return DataResult.error(() -> "Cannot encode component " + id + ": " + value.error().get().message());
                    out.put(ops.createString(id.toString()), value.getOrThrow());
                } else {
                    out.put(ops.createString("!" + id), ops.emptyMap());
                }
            }
            return ops.mergeToMap(prefix, out);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<java.util.stream.Stream<Pair<T, T>>> entries = ops.getMapValues(input);
            if (entries.error().isPresent()) return DataResult.error(() -> "Not a component map: " + input);
            Builder builder = builder();
            for (Pair<T, T> p : entries.getOrThrow().toList()) {
                String key = ops.getStringValue(p.getFirst()).result().orElse(null);
                if (key == null) return DataResult.error(() -> "Component key is not a string: " + p.getFirst());
                boolean removed = key.startsWith("!");
                ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                DataComponentType type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null) return DataResult.error(() -> "No such component type: " + key);
                if (removed) {
                    builder.remove(type);
                } else {
                    if (type.codec() == null) return DataResult.error(() -> "Component " + key + " is not persistent");
                    DataResult<?> value = type.codec().parse(ops, p.getSecond());
                    if (value.error().isPresent()) return DataResult.error(() -> "Cannot decode component " + key + ": " + value.error().get().message());
                    builder.set(type, value.getOrThrow());
                }
            }
            return DataResult.success(Pair.of(builder.build(), ops.empty()));
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map)); }

    public static Builder builder() { return new Builder(); }

    /** null: not in the patch; empty: removed; else the value set. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return map.entrySet(); }

    public int size() { return map.size(); }

    public boolean isEmpty() { return map.isEmpty(); }

    public DataComponentPatch forget(java.util.function.Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>(map);
        out.keySet().removeIf(drop);
        return new DataComponentPatch(out);
    }

    Map<DataComponentType<?>, Optional<?>> map() { return map; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        // Set entries whose type has no stream codec are left out of the packet here. In Minecraft
        // every registered type has a stream codec, so every set entry is sent.
        List<Map.Entry<DataComponentType<?>, Optional<?>>> set = patch.map.entrySet().stream()
                .filter(e -> e.getValue().isPresent() && e.getKey().streamCodec() != null).toList();
        List<Map.Entry<DataComponentType<?>, Optional<?>>> removed = patch.map.entrySet().stream()
                .filter(e -> e.getValue().isEmpty()).toList();
        buf.writeVarInt(set.size());
        buf.writeVarInt(removed.size());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : set) {
            buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
            ((StreamCodec) e.getKey().streamCodec()).encode(buf, e.getValue().get());
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : removed) buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        int set = buf.readVarInt(), removed = buf.readVarInt();
        Builder builder = builder();
        for (int i = 0; i < set; i++) {
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
            builder.set(type, ((StreamCodec) type.streamCodec()).decode(buf));
        }
        for (int i = 0; i < removed; i++) builder.remove(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt()));
        return builder.build();
    }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof DataComponentPatch p && map.equals(p.map); }

    @Override
    public int hashCode() { return map.hashCode(); }

    @Override
    public String toString() { return "DataComponentPatch" + map; }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder set(Supplier<? extends DataComponentType<T>> type, T value) { return set(type.get(), value); }

        public <T> Builder set(TypedDataComponent<T> component) { return set(component.type(), component.value()); }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public <T> Builder remove(Supplier<? extends DataComponentType<T>> type) { return remove(type.get()); }

        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(map); }
    }
}
