/*
 * Sends a single slot index for the construct prompt on the construct_prompt channel. The codec
 * writes it as one VarInt. Neither side checks the slot's range.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// A construct prompt for one slot.
///
/// @param slot the slot the prompt is about
public record ConstructPromptPayload(int slot) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConstructPromptPayload> TYPE =
            new CustomPacketPayload.Type<>(CreateLanterns.id("construct_prompt"));

    /**
     * As a VarInt, slots from 0 to 127 take one byte and a negative slot takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructPromptPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            ConstructPromptPayload::slot,
            ConstructPromptPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
