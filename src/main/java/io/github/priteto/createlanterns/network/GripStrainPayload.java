/*
 * Sends one bearer's grip strain, slip and load to the client as three bytes following a var-int
 * bearer id, and turns each byte back into a float. Each byte is read as unsigned, 0 to 255, so
 * the whole byte range spans the fraction.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: strain, slip and load of one bearer's grip, each packed into a byte. */
public record GripStrainPayload(int bearer, byte strain, byte slip, byte load)
        implements CustomPacketPayload {

    public static final Type<GripStrainPayload> TYPE =
            new Type<>(CreateLanterns.id("grip_strain"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GripStrainPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    GripStrainPayload::bearer,
                    ByteBufCodecs.BYTE,
                    GripStrainPayload::strain,
                    ByteBufCodecs.BYTE,
                    GripStrainPayload::slip,
                    ByteBufCodecs.BYTE,
                    GripStrainPayload::load,
                    GripStrainPayload::new);

    /** 0 .. 1. */
    public float strainFraction() {
        // Masking with 0xFF undoes Java's signed byte. For example, byte -1 reads as 255 and gives
        // 1.0, while byte -128 reads as 128 and gives about 0.502.
        return (strain & 0xFF) / 255f;
    }

    public float slipFraction() {
        // Uses the same unsigned 0 .. 1 scale as strain.
        return (slip & 0xFF) / 255f;
    }

    /** 0 .. 2. */
    public float loadFraction() {
        // Load uses twice the scale: 255 gives 2.0 and 128 gives about 1.004, so 1.0 falls between
        // byte values 127 and 128.
        return (load & 0xFF) / 255f * 2f;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
