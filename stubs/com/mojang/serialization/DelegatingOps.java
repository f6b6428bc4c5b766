// Stand-in for DataFixerUpper's DelegatingOps: passes every operation on to another DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * compressMaps is not forwarded, so a wrapper over JsonOps.COMPRESSED reports false, while
 * DataFixerUpper's DelegatingOps asks the delegate.
 */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public T empty() { return delegate.empty(); }
    public T emptyMap() { return delegate.emptyMap(); }
    public T emptyList() { return delegate.emptyList(); }
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps == this ? (DynamicOps<U>) delegate : outOps, input);
    }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public T createNumeric(Number value) { return delegate.createNumeric(value); }
    public T createByte(byte value) { return delegate.createByte(value); }
    public T createShort(short value) { return delegate.createShort(value); }
    public T createInt(int value) { return delegate.createInt(value); }
    public T createLong(long value) { return delegate.createLong(value); }
    public T createFloat(float value) { return delegate.createFloat(value); }
    public T createDouble(double value) { return delegate.createDouble(value); }
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public T createString(String value) { return delegate.createString(value); }
    public DataResult<T> mergeToList(T list, T value) { return delegate.mergeToList(list, value); }
    public DataResult<T> mergeToList(T list, List<T> values) { return delegate.mergeToList(list, values); }
    public DataResult<T> mergeToMap(T map, T key, T value) { return delegate.mergeToMap(map, key, value); }
    public DataResult<T> mergeToMap(T map, Map<T, T> values) { return delegate.mergeToMap(map, values); }
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    public DataResult<MapLike<T>> getMap(T input) { return delegate.getMap(input); }
    public T createMap(Stream<Pair<T, T>> map) { return delegate.createMap(map); }
    public T createMap(Map<T, T> map) { return delegate.createMap(map); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public T createList(Stream<T> input) { return delegate.createList(input); }
    public DataResult<ByteBuffer> getByteBuffer(T input) { return delegate.getByteBuffer(input); }
    public T createByteList(ByteBuffer input) { return delegate.createByteList(input); }
    public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
    public T createIntList(IntStream input) { return delegate.createIntList(input); }
    public DataResult<LongStream> getLongStream(T input) { return delegate.getLongStream(input); }
    public T createLongList(LongStream input) { return delegate.createLongList(input); }
    public T remove(T input, String key) { return delegate.remove(input, key); }
    public RecordBuilder<T> mapBuilder() { return new RecordBuilder.MapBuilder<>(this); }
}
