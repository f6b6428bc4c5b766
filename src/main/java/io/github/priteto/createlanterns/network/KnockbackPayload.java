/*
 * Names one entity by its integer id and gives a push for it. The codec writes the id as a VarInt
 * and rebuilds the Vec3 from three floats on read. Each double component is cast to float on
 * write, so precision is lost: 0.1 arrives as the float nearest 0.1, not as the double 0.1.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * A push to apply to an entity.
 */
public record KnockbackPayload(int entityId, Vec3 push) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<KnockbackPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("knockback"));

	/** The push travels as three floats. */
	public static final StreamCodec<RegistryFriendlyByteBuf, KnockbackPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, KnockbackPayload::entityId, ByteBufCodecs.FLOAT, p -> (float) p.push.x,
			ByteBufCodecs.FLOAT, p -> (float) p.push.y, ByteBufCodecs.FLOAT, p -> (float) p.push.z,
			(id, x, y, z) -> new KnockbackPayload(id, new Vec3(x, y, z)));

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
