/*
 * Carries a Vec3 of cruise flight input as a custom network payload. The codec flattens the vector
 * into three floats and rebuilds a new Vec3 from them when reading.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Cruise flight input, sent as three floats.
 */
public record SpaceCruisePayload(Vec3 flight) implements CustomPacketPayload {
    public static final Type<SpaceCruisePayload> TYPE = new Type<>(CreateLanterns.id("space_cruise"));
    /**
     * Each double component is narrowed to a float before writing, so precision is lost. For
     * example, x = 0.1 arrives as about 0.10000000149. The decoder widens the three floats back
     * into a fresh Vec3.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceCruisePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, p -> (float) p.flight.x,
                    ByteBufCodecs.FLOAT, p -> (float) p.flight.y,
                    ByteBufCodecs.FLOAT, p -> (float) p.flight.z,
                    (x, y, z) -> new SpaceCruisePayload(new Vec3(x, y, z)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
