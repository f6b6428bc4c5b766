/*
 * Carries one int, a target id or NONE, as a custom network payload. STREAM_CODEC writes it as a
 * fixed four-byte int and rebuilds the record on reading, and TYPE is the id that type() reports
 * for it.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The id of the rider being aimed at, or {@link #NONE}.
 */
public record ShoulderAimPayload(int target) implements CustomPacketPayload {
    /** No rider targeted. */
    public static final int NONE = -1;

    public static final Type<ShoulderAimPayload> TYPE = new Type<>(CreateLanterns.id("shoulder_aim"));
    /**
     * Composite of one field: encoding reads target() and writes it with ByteBufCodecs.INT, and
     * decoding passes the read int to the constructor. NONE (-1) travels like any other value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShoulderAimPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.INT, ShoulderAimPayload::target, ShoulderAimPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
