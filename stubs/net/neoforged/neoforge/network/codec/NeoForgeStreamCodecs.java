// Stand-in for NeoForge's NeoForgeStreamCodecs: extra stream codecs (enums by ordinal).
package net.neoforged.neoforge.network.codec;

import io.netty.handler.codec.DecoderException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class NeoForgeStreamCodecs {
    private NeoForgeStreamCodecs() {
    }

    public static <V extends Enum<V>> StreamCodec<FriendlyByteBuf, V> enumCodec(Class<V> enumClass) {
        V[] values = enumClass.getEnumConstants();
        return StreamCodec.of((buf, value) -> buf.writeVarInt(value.ordinal()), buf -> {
            int ordinal = buf.readVarInt();
            if (ordinal < 0 || ordinal >= values.length) {
                throw new DecoderException("No " + enumClass.getSimpleName() + " with ordinal " + ordinal);
            }
            return values[ordinal];
        });
    }
}
