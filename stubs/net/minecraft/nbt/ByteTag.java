// Stand-in for Minecraft's ByteTag: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte value) {
        // Only 0 and 1 are shared instances here, whereas the game caches every byte value. So ==
        // between equal ByteTags can be false in this stub.
        return value == 0 ? ZERO : value == 1 ? ONE : new ByteTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    public byte getId() { return TAG_BYTE; }

    public ByteTag copy() { return this; }

    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }

    @Override
    public String getAsString() { return String.valueOf(data) + "b"; }

    @Override
    public boolean equals(Object o) { return o instanceof ByteTag t && data == t.data; }

    @Override
    public int hashCode() { return Long.hashCode(data); }
}
