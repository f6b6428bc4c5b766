// Stand-in for DataFixerUpper's Codec: a paired encoder and decoder, with the primitive codecs and combinators.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Pairs an encoder with a decoder and builds the primitive codecs and the combinators on top of
 * them, with less than DataFixerUpper's Codec. The list and map codecs here stop at the first
 * element that fails and return only its message, with no partial value. Lifecycle markers such as
 * stable or deprecated are dropped.
 */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            public String toString() { return "Codec[" + encoder + ", " + decoder + "]"; }
        };
    }

    /** A codec for a value stored as one primitive (number, string, boolean, ...). */
    static <A> Codec<A> primitive(String name, PrimitiveRead<A> read, PrimitiveWrite<A> write) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mergeToPrimitive(prefix, write.write(ops, input));
            }

            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            public String toString() { return name; }
        };
    }

    interface PrimitiveRead<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface PrimitiveWrite<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    Codec<Boolean> BOOL = primitive("Bool", new PrimitiveRead<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    });

    Codec<Byte> BYTE = primitive("Byte", new PrimitiveRead<>() {
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
    });

    Codec<Short> SHORT = primitive("Short", new PrimitiveRead<>() {
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
    });

    Codec<Integer> INT = primitive("Int", new PrimitiveRead<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    });

    Codec<Long> LONG = primitive("Long", new PrimitiveRead<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    });

    Codec<Float> FLOAT = primitive("Float", new PrimitiveRead<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    });

    Codec<Double> DOUBLE = primitive("Double", new PrimitiveRead<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    });

    Codec<String> STRING = primitive("String", new PrimitiveRead<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    });

    Codec<ByteBuffer> BYTE_BUFFER = primitive("ByteBuffer", new PrimitiveRead<>() {
        public <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T input) { return ops.getByteBuffer(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, ByteBuffer value) { return ops.createByteList(value); }
    });

    Codec<IntStream> INT_STREAM = primitive("IntStream", new PrimitiveRead<>() {
        public <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, IntStream value) { return ops.createIntList(value); }
    });

    Codec<LongStream> LONG_STREAM = primitive("LongStream", new PrimitiveRead<>() {
        public <T> DataResult<LongStream> read(DynamicOps<T> ops, T input) { return ops.getLongStream(input); }
    }, new PrimitiveWrite<>() {
        public <T> T write(DynamicOps<T> ops, LongStream value) { return ops.createLongList(value); }
    });

    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = input.convert(ops).getValue();
            if (prefix == null || java.util.Objects.equals(prefix, ops.empty())) return DataResult.success(value);
            return ops.getMap(value).flatMap(map -> ops.mergeToMap(prefix, map));
        }

        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        public String toString() { return "passthrough"; }
    };

    static <A> Codec<List<A>> list(Codec<A> element) {
        return list(element, 0, Integer.MAX_VALUE);
    }

    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Codec<>() {
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) return DataResult.error(() -> "List size " + input.size() + " outside [" + min + ", " + max + "]");
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> one = element.encodeStart(ops, a);
                    if (one.isError()) return DataResult.error(((DataResult.Error<T>) one)::message);
                    out.add(one.getOrThrow());
                }
                return ops.mergeToList(prefix, out);
            }

            // Decodes into an immutable list and hands back the whole input as the remainder. A
            // failing element ends decoding with only that element's message. DataFixerUpper
            // instead goes on decoding the other elements, returns the good ones as a partial
            // result and leaves the failed ones as the remainder.
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = element.parse(ops, t);
                        if (one.isError()) return DataResult.error(((DataResult.Error<A>) one)::message);
                        out.add(one.getOrThrow());
                    }
                    if (out.size() < min || out.size() > max) return DataResult.error(() -> "List size " + out.size() + " outside [" + min + ", " + max + "]");
                    return DataResult.success(Pair.of(List.copyOf(out), input));
                });
            }

            public String toString() { return "List[" + element + "]"; }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    if (k.isError()) return DataResult.error(((DataResult.Error<T>) k)::message);
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return DataResult.error(((DataResult.Error<T>) v)::message);
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return ops.mergeToMap(prefix, out);
            }

            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        if (k.isError()) return DataResult.error(((DataResult.Error<K>) k)::message);
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        if (v.isError()) return DataResult.error(((DataResult.Error<V>) v)::message);
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    // Map.copyOf gives a map with no fixed iteration order, so the entry order
                    // kept by the LinkedHashMap is lost. DataFixerUpper's map codec builds a map
                    // that keeps insertion order, and it also goes on past a failing entry to give
                    // a partial result.
                    return DataResult.success(Pair.of(Map.copyOf(out), input));
                });
            }

            public String toString() { return "UnboundedMap[" + keyCodec + " -> " + valueCodec + "]"; }
        };
    }

    static <F, S> Codec<Pair<F, S>> pair(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Pair<F, S> input, DynamicOps<T> ops, T prefix) {
                return second.encode(input.getSecond(), ops, prefix).flatMap(p -> first.encode(input.getFirst(), ops, p));
            }

            public <T> DataResult<Pair<Pair<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                return first.decode(ops, input).flatMap(f -> second.decode(ops, f.getSecond())
                        .map(s -> Pair.of(Pair.of(f.getFirst(), s.getFirst()), s.getSecond())));
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (left.isSuccess()) return left;
                DataResult<Pair<Either<F, S>, T>> right = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (right.isSuccess()) return right;
                return DataResult.error(() -> "Neither alternative decoded: " + left.error().get().message() + "; " + right.error().get().message());
            }
        };
    }

    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        Codec<Either<A, A>> both = either(primary, castCodec(alternative));
        return both.xmap(Either::unwrap, Either::left);
    }

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> castCodec(Codec<? extends A> codec) {
        return (Codec<A>) codec;
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;
            private Codec<A> get() { if (codec == null) codec = supplier.get(); return codec; }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }
        };
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    static Codec<Float> floatRange(float min, float max) {
        Function<Float, DataResult<Float>> check = checkRange(min, max);
        return FLOAT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = checkRange(min, max);
        return DOUBLE.flatXmap(check, check);
    }

    static Codec<String> string(int min, int max) {
        Function<String, DataResult<String>> check = s -> s.length() >= min && s.length() <= max
                ? DataResult.success(s)
                : DataResult.error(() -> "String \"" + s + "\" length outside [" + min + ", " + max + "]");
        return STRING.flatXmap(check, check);
    }

    static Codec<String> sizeLimitedString(int max) {
        return string(0, max);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int min, int max) {
        return list(this, min, max);
    }

    default Codec<List<A>> sizeLimitedListOf(int max) {
        return list(this, 0, max);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(p -> p.mapFirst(to)); }
            public String toString() { return self + "[xmapped]"; }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }

            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.<S, T>of(s, p.getSecond())));
            }

            public String toString() { return self + "[flatXmapped]"; }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, false).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, true);
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, true).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<A> orElse(A value) {
        return orElseGet(() -> value);
    }

    default Codec<A> orElseGet(Supplier<? extends A> value) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = self.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(Pair.of(value.get(), input));
            }
        };
    }

    /**
     * Returns this codec unchanged, whereas DataFixerUpper wraps it so that its results carry the
     * stable lifecycle.
     */
    default Codec<A> stable() {
        return this;
    }

    /**
     * The version argument is ignored and the codec comes back unchanged, whereas DataFixerUpper
     * marks its results with a deprecated lifecycle for that version.
     */
    default Codec<A> deprecated(int since) {
        return this;
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    /**
     * Behaves exactly like dispatch in this stub; DataFixerUpper also marks the type lookups with
     * the stable lifecycle.
     */
    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(typeKey, this, type, codec);
    }
}
