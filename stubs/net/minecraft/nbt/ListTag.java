// Stand-in for Minecraft's ListTag: an NBT list whose elements all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    public void write(DataOutput output) throws IOException {
        type = list.isEmpty() ? 0 : list.get(0).getId();
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    public byte getId() { return TAG_LIST; }

    public byte getElementType() { return type; }

    private boolean accepts(Tag tag) {
        if (tag.getId() == 0) return false;
        if (type == 0 || list.isEmpty()) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    public int size() { return list.size(); }

    public Tag get(int index) { return list.get(index); }

    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return old;
    }

    public void add(int index, Tag tag) {
        if (!addTag(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = 0;
        return old;
    }

    public boolean setTag(int index, Tag tag) {
        if (list.size() == 1 && index == 0) type = 0;
        if (!accepts(tag)) return false;
        list.set(index, tag);
        return true;
    }

    public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.add(index, tag);
        return true;
    }

    public void clear() {
        list.clear();
        type = 0;
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    public short getShort(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ShortTag t ? t.getAsShort() : 0;
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public int[] getIntArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0];
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag t ? t.getAsFloat() : 0.0F;
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag t && list.equals(t.list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    /**
     * List.toString puts a comma and a space between elements, while Minecraft's SNBT text puts a
     * bare comma, so printed lists differ by those spaces.
     */
    @Override
    public String toString() { return list.toString(); }
}
