// Stand-in for Minecraft's DataComponentMap: a read-only map from component type to value.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default int size() { return keySet().size(); }

    default boolean isEmpty() { return size() == 0; }

    default Stream<TypedDataComponent<?>> stream() { return keySet().stream().map(t -> TypedDataComponent.of(t, get(t))); }

    @Override
    default Iterator<TypedDataComponent<?>> iterator() { return stream().iterator(); }

    default DataComponentMap filter(java.util.function.Predicate<DataComponentType<?>> keep) {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        for (DataComponentType<?> t : keySet()) if (keep.test(t)) out.put(t, get(t));
        return new Simple(out);
    }

    /**
     * Copies both maps once at call time, so later changes to either map are not seen; Minecraft's
     * composite reads "over" first and then "under" live on each lookup.
     */
    static DataComponentMap composite(DataComponentMap under, DataComponentMap over) {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        for (DataComponentType<?> t : under.keySet()) out.put(t, under.get(t));
        for (DataComponentType<?> t : over.keySet()) out.put(t, over.get(t));
        return new Simple(out);
    }

    static Builder builder() { return new Builder(); }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value != null) map.put(type, value);
            else map.remove(type);
            return this;
        }

        public <T> Builder set(Supplier<? extends DataComponentType<T>> type, T value) { return set(type.get(), value); }

        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> t : other.keySet()) map.put(t, other.get(t));
            return this;
        }

        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(map); }
    }

    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> map;

        Simple(Map<DataComponentType<?>, Object> map) { this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map)); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }

        @Override
        public Set<DataComponentType<?>> keySet() { return map.keySet(); }

        @Override
        public boolean equals(Object o) { return o instanceof Simple s && map.equals(s.map); }

        @Override
        public int hashCode() { return map.hashCode(); }

        @Override
        public String toString() { return map.toString(); }
    }
}
