/*
 * Sends three values about the player's design, a part count, a capacity and a full flag, as one
 * payload; the record serves both as the data and as the packet, with the codec below fixing how
 * it is written.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The player's design: how many parts it has, the most it can hold, and whether it is full.
 */
public record DesignPayload(int parts, int max, boolean full)
        implements CustomPacketPayload {
        /**
         * The payload's identifier, built from the mod's "design" id and returned by type().
         */
        public static final Type<DesignPayload> TYPE
                = new Type<>(CreateLanterns.id("design"));
        /**
         * Wire order is parts, max, then full, and decoding reads back in that order. VAR_INT
         * keeps small non-negative counts to one or two bytes.
         */
        public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, DesignPayload>
                STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT, DesignPayload::parts,
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT, DesignPayload::max,
                net.minecraft.network.codec.ByteBufCodecs.BOOL, DesignPayload::full,
                DesignPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
