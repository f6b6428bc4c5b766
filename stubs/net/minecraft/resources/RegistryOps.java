// Stand-in for Minecraft's RegistryOps: dynamic ops that also carry the registries, so codecs can look entries up.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        super(delegate);
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, registries);
    }

    public <U> RegistryOps<U> withParent(DynamicOps<U> other) { return create(other, registries); }

    public HolderLookup.Provider registries() { return registries; }

    public <E> Optional<HolderOwner<E>> owner(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>lookup(key).map(l -> (HolderOwner<E>) l);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>lookup(key).map(l -> (HolderGetter<E>) l);
    }
}
