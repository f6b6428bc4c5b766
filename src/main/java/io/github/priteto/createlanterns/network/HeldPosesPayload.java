/*
 * Sends a list of entity poses, each an entity id with four rotation components and a yaw. The
 * record codec passes the entry codec through a list codec capped at 1024, so a longer list fails
 * to encode or decode.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Held poses by entity: four rotation components and a yaw for each.
 */
public record HeldPosesPayload(List<HeldPosesPayload.Entry> poses) implements CustomPacketPayload {

	public record Entry(int entity, float x, float y, float z, float w, float yaw) {

		/**
		 * Each entry goes on the wire as the entity id as a VarInt, then x, y, z, w and yaw as
		 * 4-byte floats. That makes each entry 20 bytes plus one to five bytes for the id.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Entry::entity, ByteBufCodecs.FLOAT, Entry::x, ByteBufCodecs.FLOAT,
				Entry::y, ByteBufCodecs.FLOAT, Entry::z, ByteBufCodecs.FLOAT, Entry::w,
				ByteBufCodecs.FLOAT, Entry::yaw, Entry::new);

	}

	public static final CustomPacketPayload.Type<HeldPosesPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("held_poses"));

	/** At most 1024 entries. */
	public static final StreamCodec<RegistryFriendlyByteBuf, HeldPosesPayload> STREAM_CODEC = StreamCodec.composite(
			Entry.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), HeldPosesPayload::poses, HeldPosesPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
