// Stand-in for DataFixerUpper's MapCodec: encodes a value as fields of a map, and makes record fields and codecs from that.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public abstract class MapCodec<A> implements MapEncoder<A>, MapDecoder<A> {

    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new MapCodecCodec<>(self);
    }

    public static final class MapCodecCodec<A> implements Codec<A> {
        private final MapCodec<A> codec;

        public MapCodecCodec(MapCodec<A> codec) { this.codec = codec; }

        public MapCodec<A> codec() { return codec; }

        /**
         * Fields are always written as a keyed map here, even when ops.compressMaps() is true;
         * DataFixerUpper then writes a positional list instead, and it also reads that list form
         * on decode, which decode below never does.
         */
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, ops.mapBuilder()).build(prefix);
        }

        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> codec.decode(ops, map)).map(a -> Pair.of(a, input));
        }

        public String toString() { return codec.toString(); }
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return self.keys(ops); }
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).map(to); }
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return self.encode(from.apply(input), ops, prefix); }
            public String toString() { return self + "[xmapped]"; }
        };
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return self.keys(ops); }

            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return prefix.withErrorsFrom(a);
                return self.encode(a.getOrThrow(), ops, prefix);
            }

            public String toString() { return self + "[flatXmapped]"; }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    public MapCodec<A> orElse(A value) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return self.keys(ops); }
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                DataResult<A> result = self.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(value);
            }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return self.encode(input, ops, prefix); }
        };
    }

    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    /**
     * Returns this unchanged; DataFixerUpper returns a codec whose results carry the stable
     * lifecycle.
     */
    public MapCodec<A> stable() {
        return this;
    }

    /**
     * The version is ignored and this comes back unchanged, unlike DataFixerUpper, which tags
     * results as deprecated since that version.
     */
    public MapCodec<A> deprecated(int since) {
        return this;
    }

    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder) {
        return new MapCodec<>() {
            // Reports no keys; DataFixerUpper joins the encoder's and decoder's keys here.
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return decoder.decode(ops, input); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return encoder.encode(input, ops, prefix); }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
            public String toString() { return "Unit[" + value.get() + "]"; }
        };
    }

    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        if (codec instanceof MapCodecCodec<A> mc) return mc.codec();
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return codec.parse(ops, ops.createMap(input.entries()));
            }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<T> encoded = codec.encodeStart(ops, input);
                if (encoded.isError()) return prefix.withErrorsFrom(encoded);
                DataResult<MapLike<T>> map = ops.getMap(encoded.getOrThrow());
                if (map.isError()) return prefix.withErrorsFrom(map);
                map.getOrThrow().entries().forEach(p -> prefix.add(p.getFirst(), p.getSecond()));
                return prefix;
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.of(ops.createString(name)); }

            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in MapLike");
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }

            public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec, boolean lenient) {
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.of(ops.createString(name)); }

            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = codec.parse(ops, value);
                if (parsed.isError() && lenient) return DataResult.success(Optional.empty());
                return parsed.map(Optional::of).mapError(m -> name + ": " + m);
            }

            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                if (input.isPresent()) return prefix.add(name, codec.encodeStart(ops, input.get()));
                return prefix;
            }

            public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
        };
    }

    static <K, V> MapCodec<V> dispatch(String typeKey, Codec<K> typeCodec, Function<? super V, ? extends K> type,
                                       Function<? super K, ? extends MapCodec<? extends V>> codec) {
        return new MapCodec<>() {
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.of(ops.createString(typeKey)); }

            public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]");
                return typeCodec.parse(ops, typeValue).flatMap(k -> codec.apply(k).decode(ops, input).map(v -> (V) v));
            }

            @SuppressWarnings("unchecked")
            public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                K k = type.apply(input);
                MapCodec<V> inner = (MapCodec<V>) codec.apply(k);
                prefix.add(typeKey, typeCodec.encodeStart(ops, k));
                return inner.encode(input, ops, prefix);
            }

            public String toString() { return "Dispatch[" + typeKey + "]"; }
        };
    }
}
