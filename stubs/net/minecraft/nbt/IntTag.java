// Stand-in for Minecraft's IntTag: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    public byte getId() { return TAG_INT; }

    public IntTag copy() { return this; }

    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }

    @Override
    public String getAsString() { return String.valueOf(data) + ""; }

    @Override
    public boolean equals(Object o) { return o instanceof IntTag t && data == t.data; }

    /**
     * Hashing the widened long turns negatives into ~data, so -1 gives 0; Minecraft's IntTag
     * returns data itself.
     */
    @Override
    public int hashCode() { return Long.hashCode(data); }
}
