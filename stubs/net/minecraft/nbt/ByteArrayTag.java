// Stand-in for Minecraft's ByteArrayTag: an NBT array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> data) {
        this.data = new byte[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i);
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) output.writeByte(v);
    }

    public byte getId() { return TAG_BYTE_ARRAY; }

    public byte[] getAsByteArray() { return data; }

    public int size() { return data.length; }

    public ByteTag get(int index) { return ByteTag.valueOf(data[index]); }

    public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.getAsByte();
        return ByteTag.valueOf(old);
    }

    public void add(int index, ByteTag tag) {
        byte[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.getAsByte();
        data = next;
    }

    public ByteTag remove(int index) {
        byte old = data[index];
        byte[] next = new byte[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return ByteTag.valueOf(old);
    }

    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsByte();
        return true;
    }

    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, ByteTag.valueOf(n.getAsByte()));
        return true;
    }

    public void clear() { data = new byte[0]; }

    public byte getElementType() { return TAG_BYTE; }

    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        // Each element gets a lowercase b here, where the game's SNBT writer puts an uppercase B
        // after each byte in an array.
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return out.append(']').toString();
    }
}
