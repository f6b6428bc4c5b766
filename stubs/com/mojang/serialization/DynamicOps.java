// Stand-in for DataFixerUpper's DynamicOps: how values are built from and read out of a serialized format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    DataResult<String> getStringValue(T input);

    T createString(String value);

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        // A null prefix is accepted here as if it were empty(); DataFixerUpper accepts only a
        // prefix equal to empty() and errors on anything else.
        if (prefix != null && !java.util.Objects.equals(prefix, empty())) return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        return DataResult.success(value);
    }

    DataResult<T> mergeToList(T list, T value);

    default DataResult<T> mergeToList(T list, List<T> values) {
        DataResult<T> result = DataResult.success(list);
        for (T value : values) result = result.flatMap(l -> mergeToList(l, value));
        return result;
    }

    DataResult<T> mergeToMap(T map, T key, T value);

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        return result;
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        Map<T, T> copy = new LinkedHashMap<>();
        values.entries().forEach(p -> copy.put(p.getFirst(), p.getSecond()));
        return mergeToMap(map, copy);
    }

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /**
     * A duplicate key is kept silently here, with the later entry replacing the earlier one;
     * DataFixerUpper collects with Pair.toMap and returns an error on a duplicate key.
     */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(stream -> {
            Map<T, T> map = new LinkedHashMap<>();
            stream.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            byte[] bytes = new byte[list.size()];
            for (int i = 0; i < bytes.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not a byte list: " + input);
                bytes[i] = n.getOrThrow().byteValue();
            }
            return DataResult.success(ByteBuffer.wrap(bytes));
        });
    }

    /**
     * Reads only from the buffer's position to its limit; DataFixerUpper reads every index from
     * zero up to the capacity, ignoring position and limit.
     */
    default T createByteList(ByteBuffer input) {
        List<T> list = new ArrayList<>();
        ByteBuffer copy = input.duplicate();
        while (copy.hasRemaining()) list.add(createByte(copy.get()));
        return createList(list.stream());
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            int[] ints = new int[list.size()];
            for (int i = 0; i < ints.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not an int list: " + input);
                ints[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(ints));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            long[] longs = new long[list.size()];
            for (int i = 0; i < longs.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not a long list: " + input);
                longs[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(LongStream.of(longs));
        });
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    T remove(T input, String key);

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default boolean compressMaps() { return false; }

    default <E> DataResult<T> withEncoder(Encoder<E> encoder, E input) {
        return encoder.encodeStart(this, input);
    }

    default <E> DataResult<Pair<E, T>> withDecoder(Decoder<E> decoder, T input) {
        return decoder.decode(this, input);
    }

    /** Generic conversion: walks the value as map, list, string, number or boolean. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        // A non-map input throws IllegalStateException through getOrThrow here; DataFixerUpper
        // falls back to an empty stream and yields an empty map.
        return outOps.createMap(getMapValues(input).getOrThrow().map(p ->
                Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        // A non-list input throws here as well, where DataFixerUpper yields an empty list.
        return outOps.createList(getStream(input).getOrThrow().map(e -> convertTo(outOps, e)));
    }
}
