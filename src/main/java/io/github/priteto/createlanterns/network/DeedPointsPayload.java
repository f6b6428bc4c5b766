package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Deed points per light: each light's name, its points and its bar.
 *
 * <p>Decoding is bounded: a name to {@link #MAX_NAME} and the list to {@link #MAX_LIGHTS} entries.
 */
public record DeedPointsPayload(List<Entry> lights)
        implements CustomPacketPayload {
        /**
         * A named light (at most {@link #MAX_NAME} long), its points and its bar.
         */
        public record Entry(String light, float points, float bar) {
                /**
                 * MAX_NAME is a compile-time constant, so using it here, before its declaration,
                 * is still 32.
                 */
                static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, Entry>
                        STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                        net.minecraft.network.codec.ByteBufCodecs.stringUtf8(MAX_NAME), Entry::light,
                        net.minecraft.network.codec.ByteBufCodecs.FLOAT, Entry::points,
                        net.minecraft.network.codec.ByteBufCodecs.FLOAT, Entry::bar,
                        Entry::new);
        }

        /** Longest light name carried. */
        public static final int MAX_NAME = 32;

        /** Most lights carried by one payload. */
        public static final int MAX_LIGHTS = 8;

        public static final Type<DeedPointsPayload> TYPE
                = new Type<>(CreateLanterns.id("deed_points"));
        /**
         * A list longer than MAX_LIGHTS fails to encode or decode, and names longer than MAX_NAME
         * fail the same way, so senders must trim both.
         */
        public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, DeedPointsPayload>
                STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                Entry.STREAM_CODEC.apply(
                        net.minecraft.network.codec.ByteBufCodecs.list(MAX_LIGHTS)),
                DeedPointsPayload::lights, DeedPointsPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
