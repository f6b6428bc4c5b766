/*
 * Sends a light name and an ability name, each written as a length-prefixed UTF-8 string in that
 * order.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A wielder's choice of ability for a light, both by name.
 */
public record PowerChoicePayload(String light, String ability) implements CustomPacketPayload {

	/**
	 * The cap on each name's length. stringUtf8 refuses a longer light or ability on both encode
	 * and decode, so sender and receiver must agree on this value.
	 */
	public static final int MAX_NAME = 32;

	public static final CustomPacketPayload.Type<PowerChoicePayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("power_choice"));

	public static final StreamCodec<RegistryFriendlyByteBuf, PowerChoicePayload> STREAM_CODEC = StreamCodec
			.composite(ByteBufCodecs.stringUtf8(MAX_NAME), PowerChoicePayload::light,
					ByteBufCodecs.stringUtf8(MAX_NAME), PowerChoicePayload::ability, PowerChoicePayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
