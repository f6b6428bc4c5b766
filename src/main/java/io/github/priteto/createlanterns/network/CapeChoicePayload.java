/*
 * Sends the player's chosen cape kind as a single string. The codec caps the string at 32
 * characters.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The kind of cape a player has chosen, at most 32 characters.
public record CapeChoicePayload(String kind) implements CustomPacketPayload {

    public static final Type<CapeChoicePayload> TYPE =
            new Type<>(CreateLanterns.id("cape_choice"));

    /**
     * stringUtf8(32) throws when encoding a longer string and fails to decode one that claims more
     * than 32 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CapeChoicePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(32), CapeChoicePayload::kind,
                    CapeChoicePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
