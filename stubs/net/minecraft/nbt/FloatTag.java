// Stand-in for Minecraft's FloatTag: an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    public byte getId() { return TAG_FLOAT; }

    public FloatTag copy() { return this; }

    public long getAsLong() { return (long) Math.floor(data); }
    public int getAsInt() { return (int) Math.floor(data); }
    public short getAsShort() { return (short) ((int) Math.floor(data) & 0xFFFF); }
    public byte getAsByte() { return (byte) ((int) Math.floor(data) & 0xFF); }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }

    @Override
    public String getAsString() { return String.valueOf(data) + "f"; }

    /**
     * Double.compare makes NaN equal NaN and -0.0f differ from 0.0f, unlike Minecraft's ==;
     * Minecraft also hashes with floatToIntBits.
     */
    @Override
    public boolean equals(Object o) { return o instanceof FloatTag t && Double.compare(data, t.data) == 0; }

    @Override
    public int hashCode() { return Double.hashCode(data); }
}
