/*
 * Sends the current flight gear as a single var-int, mapped straight to and from the record's one
 * field.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The current flight gear.
 */
public record FlightGearPayload(int gear) implements CustomPacketPayload {
        public static final Type<FlightGearPayload> TYPE
                = new Type<>(CreateLanterns.id("flight_gear"));
        /**
         * VAR_INT is typed for a plain ByteBuf, so cast() narrows it to RegistryFriendlyByteBuf to
         * match the field's declared type. map then builds the record from the int and reads the
         * int back through gear().
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightGearPayload>
                STREAM_CODEC = ByteBufCodecs.VAR_INT.<RegistryFriendlyByteBuf>cast().map(
                FlightGearPayload::new, FlightGearPayload::gear);

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
