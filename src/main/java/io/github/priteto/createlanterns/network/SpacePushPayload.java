/*
 * Defines a network payload carrying one push vector, encoded as x, y and z in that order; the
 * doubles are narrowed to floats on encoding, so a decoded vector can differ slightly from the one
 * sent.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a push vector for the player.
 */
public record SpacePushPayload(Vec3 push) implements CustomPacketPayload {

	/**
	 * The id built from "space_push" identifies this payload type on the wire.
	 */
	public static final Type<SpacePushPayload> TYPE = new Type<>(CreateLanterns.id("space_push"));

	// Each component is sent as a 32-bit float.
	public static final StreamCodec<RegistryFriendlyByteBuf, SpacePushPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.FLOAT, p -> (float) p.push.x,
			ByteBufCodecs.FLOAT, p -> (float) p.push.y,
			ByteBufCodecs.FLOAT, p -> (float) p.push.z,
			(x, y, z) -> new SpacePushPayload(new Vec3(x, y, z)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		// Returns the shared constant so every instance reports the same type.
		return TYPE;
	}
}
