// Stand-in for Minecraft's DoubleTag: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    public byte getId() { return TAG_DOUBLE; }

    public DoubleTag copy() { return this; }

    public long getAsLong() { return (long) Math.floor(data); }
    public int getAsInt() { return (int) Math.floor(data); }
    public short getAsShort() { return (short) ((int) Math.floor(data) & 0xFFFF); }
    public byte getAsByte() { return (byte) ((int) Math.floor(data) & 0xFF); }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }

    @Override
    public String getAsString() { return String.valueOf(data) + "d"; }

    /**
     * Double.compare makes NaN equal NaN and -0.0 differ from 0.0, while Minecraft's DoubleTag
     * compares with ==.
     */
    @Override
    public boolean equals(Object o) { return o instanceof DoubleTag t && Double.compare(data, t.data) == 0; }

    @Override
    public int hashCode() { return Double.hashCode(data); }
}
