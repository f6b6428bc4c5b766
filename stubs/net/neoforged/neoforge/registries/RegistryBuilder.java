// Stand-in for NeoForge's RegistryBuilder: makes a new plain registry under a key.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Lifecycle;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private boolean sync;
    private ResourceLocation defaultKey;
    private int maxId = Integer.MAX_VALUE - 1;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public RegistryBuilder<T> sync(boolean sync) {
        this.sync = sync;
        return this;
    }

    public RegistryBuilder<T> defaultKey(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
        return this;
    }

    public RegistryBuilder<T> maxId(int maxId) {
        this.maxId = maxId;
        return this;
    }

    public boolean syncs() {
        return sync;
    }

    public Registry<T> create() {
        // Unlike NeoForge, defaultKey and maxId are ignored: no defaulted registry and no id cap.
        return new MappedRegistry<T>(key, Lifecycle.stable());
    }
}
