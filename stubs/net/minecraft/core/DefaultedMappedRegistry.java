// Stand-in for Minecraft's DefaultedMappedRegistry: a mapped registry whose lookups fall back to the entry under its default id.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Both getOptional methods skip the fallback and stay empty for unknown ids. getId gives an
 * unregistered value the number of the default entry.
 */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() { return defaultKey; }

    private T defaultValue() { return super.get(defaultKey); }

    @Override
    public T get(ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : defaultValue();
    }

    @Override
    public T get(ResourceKey<T> key) {
        T value = super.get(key);
        return value != null ? value : defaultValue();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(super.get(id)); }

    @Override
    public Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(super.get(key)); }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public int getId(T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(defaultValue()) : id;
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : defaultValue();
    }
}
