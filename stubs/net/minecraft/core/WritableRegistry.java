// Stand-in for Minecraft's WritableRegistry: a registry that can still be registered into.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
    @Override
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    boolean isEmpty();
}
