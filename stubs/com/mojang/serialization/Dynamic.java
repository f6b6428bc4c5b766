// Stand-in for DataFixerUpper's Dynamic: a serialized value paired with its ops.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }

    @SuppressWarnings("unchecked")
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        if ((Object) outOps == ops) return (Dynamic<U>) this;
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <A> DataResult<A> read(Decoder<? extends A> decoder) {
        return decoder.parse(ops, value).map(a -> a);
    }
}
