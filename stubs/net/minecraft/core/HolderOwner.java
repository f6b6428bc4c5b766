// Stand-in for Minecraft's HolderOwner: what a holder belongs to (its registry lookup).
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) { return other == this; }
}
