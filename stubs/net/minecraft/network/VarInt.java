// Stand-in for Minecraft's VarInt: 7-bit groups, low first, high bit marks more.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public class VarInt {
    public static int getByteSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new DecoderException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
