/*
 * Carries one action a wielder asked for. The enum goes through NeoForge's enum codec and is
 * mapped to and from the record.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** A ring action the wielder asked for. */
public record RingActionPayload(Action action) implements CustomPacketPayload {

	/**
	 * Each constant travels as its ordinal, so sender and receiver must list the same constants in
	 * the same order. Inserting one before LEAP_OFF changes its number.
	 */
	public enum Action {
		TOGGLE_FLIGHT,
		TOGGLE_SUIT,
		LIGHT_POWER,
		ROLL_LEFT,
		ROLL_RIGHT,
		LEAP_OFF
	}

	public static final CustomPacketPayload.Type<RingActionPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("ring_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RingActionPayload> STREAM_CODEC = NeoForgeStreamCodecs
			.enumCodec(Action.class).<RegistryFriendlyByteBuf>cast().map(RingActionPayload::new, RingActionPayload::action);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
