// Stand-in for Minecraft's IntArrayTag: an NBT array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * This stub does not override sizeInBytes, so it returns Tag's default of 8 whatever the length.
 * Minecraft's IntArrayTag returns 24 + 4 * length, so a 10-int array counts as 64 bytes there but
 * 8 here.
 */
public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> data) {
        this.data = new int[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i);
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) output.writeInt(v);
    }

    public byte getId() { return TAG_INT_ARRAY; }

    public int[] getAsIntArray() { return data; }

    public int size() { return data.length; }

    public IntTag get(int index) { return IntTag.valueOf(data[index]); }

    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    public void add(int index, IntTag tag) {
        int[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.getAsInt();
        data = next;
    }

    public IntTag remove(int index) {
        int old = data[index];
        int[] next = new int[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return IntTag.valueOf(old);
    }

    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsInt();
        return true;
    }

    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, IntTag.valueOf(n.getAsInt()));
        return true;
    }

    public void clear() { data = new int[0]; }

    public byte getElementType() { return TAG_INT; }

    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("");
        return out.append(']').toString();
    }
}
