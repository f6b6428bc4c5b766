/*
 * Carries one float willpower value as a custom network payload, with TYPE as its id and
 * STREAM_CODEC for the wire format.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The player's willpower value. */
public record WillpowerPayload(float willpower) implements CustomPacketPayload {
    public static final Type<WillpowerPayload> TYPE = new Type<>(CreateLanterns.id("willpower"));
    /**
     * ByteBufCodecs.FLOAT writes the value as four bytes, and decoding passes it straight to the
     * record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WillpowerPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.FLOAT, WillpowerPayload::willpower, WillpowerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
