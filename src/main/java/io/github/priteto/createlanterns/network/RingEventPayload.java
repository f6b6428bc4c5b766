/*
 * Tells the receiver that a ring event happened for one entity. It sends the entity id and the
 * event's ordinal as two VarInts.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.ring.RingEventType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A ring event for an entity, sent by its ordinal. */
public record RingEventPayload(int entityId, RingEventType event) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<RingEventPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("ring_event"));

	/**
	 * Encoding writes event.ordinal(), and decoding passes the number it reads to
	 * RingEventType.byOrdinal. The enum's constant order must therefore match on both sides.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RingEventPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RingEventPayload::entityId,
			ByteBufCodecs.VAR_INT.map(RingEventType::byOrdinal, RingEventType::ordinal), RingEventPayload::event,
			RingEventPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
