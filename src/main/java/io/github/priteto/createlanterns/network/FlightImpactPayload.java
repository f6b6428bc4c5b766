/*
 * Sends a flight impact as four floats in order: speed, then the direction's x, y and z. The
 * composite codec splits the Vec3 into components when writing and rebuilds it when reading.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * A flight impact: its {@code speed} and {@code direction}. The direction travels as three floats.
 */
public record FlightImpactPayload(float speed, Vec3 direction)
        implements CustomPacketPayload {
        public static final Type<FlightImpactPayload> TYPE
                = new Type<>(CreateLanterns.id("flight_impact"));
        /**
         * Each direction getter narrows a double to float, and the final lambda widens the three
         * floats back into a Vec3, so precision is lost: for example, a component of 0.1 arrives
         * as about 0.10000000149.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightImpactPayload>
                STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, FlightImpactPayload::speed,
                ByteBufCodecs.FLOAT, p -> (float) p.direction.x,
                ByteBufCodecs.FLOAT, p -> (float) p.direction.y,
                ByteBufCodecs.FLOAT, p -> (float) p.direction.z,
                (speed, dx, dy, dz) -> new FlightImpactPayload(speed,
                        new Vec3(dx, dy, dz)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
