// Stand-in for Minecraft's LongTag: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Always builds a new tag; Minecraft hands out cached ones for small values, so identity
     * checks differ.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    public byte getId() { return TAG_LONG; }

    public LongTag copy() { return this; }

    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }

    @Override
    public String getAsString() { return String.valueOf(data) + "L"; }

    @Override
    public boolean equals(Object o) { return o instanceof LongTag t && data == t.data; }

    @Override
    public int hashCode() { return Long.hashCode(data); }
}
