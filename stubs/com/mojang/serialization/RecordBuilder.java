// Stand-in for DataFixerUpper's RecordBuilder: collects named fields, then merges them into a map value.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }

    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> values = new LinkedHashMap<>();
        private DataResult<?> errors;

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        public DynamicOps<T> ops() { return ops; }

        public RecordBuilder<T> add(T key, T value) {
            values.put(key, value);
            return this;
        }

        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.partialOrResult().ifPresent(v -> values.put(key, v));
            if (value.isError()) withErrorsFrom(value);
            return this;
        }

        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (result.isError()) {
                DataResult<?> before = errors;
                String message = ((DataResult.Error<?>) result).message();
                errors = before == null ? DataResult.error(() -> message)
                        : DataResult.error(() -> ((DataResult.Error<?>) before).message() + "; " + message);
            }
            return this;
        }

        /**
         * Unlike DataFixerUpper's builder, which starts again empty after build, this stub keeps
         * its fields and errors, so a second build repeats them.
         */
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix == null ? ops.empty() : prefix, values);
            if (errors != null) {
                String message = ((DataResult.Error<?>) errors).message();
                return DataResult.error(() -> message, merged.partialOrResult().orElse(null));
            }
            return merged;
        }
    }
}
