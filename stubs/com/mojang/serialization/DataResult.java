// Stand-in for DataFixerUpper's DataResult: a success value or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R result) {
        return new Success<>(result, Lifecycle.experimental());
    }

    static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return new Success<>(result, lifecycle);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty(), Lifecycle.experimental());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial), Lifecycle.experimental());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) {
        return new Error<>(message, Optional.ofNullable(partial), lifecycle);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> partialOrResult();

    Lifecycle lifecycle();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    DataResult<R> promotePartial(Consumer<String> onError);

    DataResult<R> setPartial(Supplier<R> partial);

    default DataResult<R> setPartial(R partial) {
        return setPartial(() -> partial);
    }

    /**
     * The lifecycle argument is ignored and this same result comes back, whereas DataFixerUpper
     * returns a copy that carries the new lifecycle.
     */
    default DataResult<R> setLifecycle(Lifecycle lifecycle) {
        return this;
    }

    /**
     * Also ignored here; DataFixerUpper would combine the given lifecycle with the current one
     * through Lifecycle.add.
     */
    default DataResult<R> addLifecycle(Lifecycle lifecycle) {
        return this;
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default boolean hasResultOrPartial() {
        return partialOrResult().isPresent();
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        result().ifPresent(consumer);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        error().ifPresent(consumer);
        return this;
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partial();
        }
        return result();
    }

    default Optional<R> resultOrPartial() {
        return partialOrResult();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (this instanceof Error<R> e) throw exceptionSupplier.apply(e.message());
        return result().orElseThrow();
    }

    default R getPartialOrThrow() {
        return partialOrResult().orElseThrow(() -> new IllegalStateException(error().map(Error::message).orElse("no value")));
    }

    default R orElse(R other) {
        return result().orElse(other);
    }

    default R orElseGet(Supplier<? extends R> other) {
        return result().orElseGet(other);
    }

    default <T> T mapOrElse(Function<? super R, ? extends T> success, Function<? super Error<R>, ? extends T> error) {
        if (this instanceof Error<R> e) return error.apply(e);
        return success.apply(result().orElseThrow());
    }

    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return flatMap(a -> second.map(b -> function.apply(a, b)));
    }

    default <R2, S> DataResult<S> apply2stable(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return apply2(function, second);
    }

    record Success<R>(R value, Lifecycle lifecycle) implements DataResult<R> {
        public Optional<R> result() { return Optional.ofNullable(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public Optional<R> partialOrResult() { return Optional.ofNullable(value); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Success<>(function.apply(value), lifecycle); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) { return function.apply(value); }
        public DataResult<R> mapError(UnaryOperator<String> function) { return this; }
        public DataResult<R> promotePartial(Consumer<String> onError) { return this; }
        public DataResult<R> setPartial(Supplier<R> partial) { return this; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue, Lifecycle lifecycle) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> partial() { return partialValue; }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public Optional<R> partialOrResult() { return partialValue; }

        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function), lifecycle);
        }

        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty(), lifecycle);
            DataResult<T> next = function.apply(partialValue.get());
            // The first message is computed now, when flatMap runs, rather than lazily as in
            // DataFixerUpper, and the next result's lifecycle is not merged into the returned
            // error.
            String first = message();
            if (next instanceof Error<T> e) return new Error<>(() -> first + "; " + e.message(), e.partialValue, lifecycle);
            return new Error<>(messageSupplier, next.result(), lifecycle);
        }

        public DataResult<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue, lifecycle);
        }

        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(v -> new Success<>(v, lifecycle)).orElse(this);
        }

        public DataResult<R> setPartial(Supplier<R> partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial.get()), lifecycle);
        }

        @Override
        public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
