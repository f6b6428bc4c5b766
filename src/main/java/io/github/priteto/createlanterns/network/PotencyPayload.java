/*
 * Carries one bearer's potency for each light as a map. It is written member by member: the bearer
 * id, then a count, then each name followed by its float.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One bearer's potency for each of its lights, by light name.
 */
public record PotencyPayload(int bearer, Map<String, Float> lights) implements CustomPacketPayload {

	/** The most lights read from one payload. */
	public static final int MAX_LIGHTS = 4;
	/**
	 * The longest light name, in characters, that writeUtf and readUtf accept here. A longer name
	 * throws while encoding or decoding.
	 */
	public static final int MAX_NAME = 32;

	public static final CustomPacketPayload.Type<PotencyPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("potency"));

	public static final StreamCodec<RegistryFriendlyByteBuf, PotencyPayload> STREAM_CODEC = StreamCodec
			.ofMember(PotencyPayload::write, PotencyPayload::read);

	/**
	 * Map.copyOf stores an unmodifiable map and rejects null keys or values, so a payload cannot
	 * hold a null light or potency.
	 */
	public PotencyPayload {
		lights = Map.copyOf(lights);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(bearer);
		buf.writeVarInt(lights.size());
		lights.forEach((light, potency) -> {
			buf.writeUtf(light, MAX_NAME);
			buf.writeFloat(potency);
		});
	}

	private static PotencyPayload read(RegistryFriendlyByteBuf buf) {
		int bearer = buf.readVarInt();
		int count = buf.readVarInt();
		// The count is checked before any entry is read, so a buffer claiming 5 lights fails at
		// once. If a name appears twice in the stream, the later potency replaces the earlier one.
		if (count < 0 || count > MAX_LIGHTS)
			throw new DecoderException("Bad light count in a bearer's potency: " + count);
		Map<String, Float> lights = new HashMap<>();
		for (int i = 0; i < count; i++)
			lights.put(buf.readUtf(MAX_NAME), buf.readFloat());
		return new PotencyPayload(bearer, lights);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
