// Stand-in for Minecraft's ShortTag: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * valueOf always creates a new tag; the game returns shared cached tags for values from -128 to
 * 1024.
 */
public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    public byte getId() { return TAG_SHORT; }

    public ShortTag copy() { return this; }

    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }

    @Override
    public String getAsString() { return String.valueOf(data) + "s"; }

    @Override
    public boolean equals(Object o) { return o instanceof ShortTag t && data == t.data; }

    @Override
    public int hashCode() { return Long.hashCode(data); }
}
