// Stand-in for Minecraft's CollectionTag: an NBT value that is a list of tags (lists and number arrays).
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte getElementType();

    public abstract boolean setTag(int index, Tag tag);

    public abstract boolean addTag(int index, Tag tag);
}
