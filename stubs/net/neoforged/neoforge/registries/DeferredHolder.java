// Stand-in for NeoForge's DeferredHolder: a named registry entry, bound to its value when its registry fills.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    void bind(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T value() {
        if (value == null) {
            Registry<R> registry = RegistryManager.registry(ResourceKey.createRegistryKey(key.registry()));
            // Registry.get by location gives a defaulted registry's default entry for an unknown
            // id, so an unregistered block or item id resolves to air here and isBound answers
            // true, where NeoForge's DeferredHolder stays unbound and throws.
            R found = registry == null ? null : registry.get(key.location());
            if (found == null) {
                throw new NullPointerException("Trying to access unbound value: " + key);
            }
            value = (T) found;
        }
        return value;
    }

    @Override
    public T get() {
        return value();
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(value()) : Optional.empty();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean isBound() {
        if (value != null) {
            return true;
        }
        Registry<R> registry = RegistryManager.registry(ResourceKey.createRegistryKey(key.registry()));
        return registry != null && registry.get(key.location()) != null;
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> resourceKey) {
        return resourceKey.equals(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        // With no value bound, this goes through value() and throws NullPointerException, as
        // tags() and getData do; NeoForge's DeferredHolder instead answers false, an empty stream
        // and null.
        return delegate().is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return delegate().tags();
    }

    @Override
    public <A> A getData(DataMapType<R, A> type) {
        return delegate().getData(type);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    /** The registry's own holder for the value, which knows its tags. */
    public Holder<R> getDelegate() {
        return delegate();
    }

    private Holder<R> delegate() {
        Registry<R> registry = RegistryManager.registry(ResourceKey.createRegistryKey(key.registry()));
        return registry.wrapAsHolder(value());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
