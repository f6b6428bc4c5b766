// Stand-in for Minecraft's DefaultedRegistry: a registry that answers its default entry for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
