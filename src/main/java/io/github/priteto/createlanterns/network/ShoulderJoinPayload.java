/*
 * Carries a single join-or-leave flag as a custom network payload, identified by TYPE and read and
 * written by STREAM_CODEC.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Join ({@code true}) or leave ({@code false}) the shoulders. */
public record ShoulderJoinPayload(boolean join) implements CustomPacketPayload {
    public static final Type<ShoulderJoinPayload> TYPE = new Type<>(CreateLanterns.id("shoulder_join"));
    /**
     * ByteBufCodecs.BOOL puts the flag on the wire as one byte, and decoding hands it straight to
     * the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShoulderJoinPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ShoulderJoinPayload::join, ShoulderJoinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
