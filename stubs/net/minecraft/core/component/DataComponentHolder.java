// Stand-in for Minecraft's DataComponentHolder: something with components that can be read (plus NeoForge's Supplier overloads).
package net.minecraft.core.component;

import java.util.function.Supplier;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> T get(DataComponentType<? extends T> type) { return getComponents().get(type); }

    default <T> T get(Supplier<? extends DataComponentType<? extends T>> type) { return get(type.get()); }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return getComponents().getOrDefault(type, fallback); }

    default <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) { return getOrDefault(type.get(), fallback); }

    default boolean has(DataComponentType<?> type) { return getComponents().has(type); }

    default boolean has(Supplier<? extends DataComponentType<?>> type) { return has(type.get()); }
}
