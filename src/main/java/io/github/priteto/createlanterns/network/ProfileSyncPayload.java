/*
 * Snapshots a lantern profile for the client. of() reads willpower, growth, building page, active
 * slots, layout and slot data from a profile. The composite codec writes those fields in record
 * order, with the filled slots and keys nested in their own codec.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.construct.Pages;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A lantern profile's state for the client.
 *
 * <p>The building page and the slot keys are shifted by one on the wire, so
 * that -1 is written as 0.
 */
public record ProfileSyncPayload(float willpower, float grown, int building, List<Integer> active, Pages layout,
		Slots slots) implements CustomPacketPayload {

	/** The filled slots and the slot keys of a profile. */
	public record Slots(List<Integer> filled, List<Integer> keys) {

		/**
		 * Holds up to 192 filled slots and up to 9 keys. Keys go through map(storage -> storage -
		 * 1, key -> key + 1), so encoding adds one and decoding subtracts it: key -1 is sent as
		 * VarInt 0 and key 4 as 5.
		 */
		static final StreamCodec<ByteBuf, Slots> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(192)),
				Slots::filled,
				ByteBufCodecs.VAR_INT.map(storage -> storage - 1, key -> key + 1)
						.apply(ByteBufCodecs.list(9)),
				Slots::keys,
				Slots::new);

	}

	public static final CustomPacketPayload.Type<ProfileSyncPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("profile_sync"));

	/**
	 * The building page uses the same plus-one shift. The Pages and Slots codecs work on a plainer
	 * buffer type, so they are cast to the registry buffer this codec needs.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ProfileSyncPayload> STREAM_CODEC = StreamCodec
			.composite(
					ByteBufCodecs.FLOAT, ProfileSyncPayload::willpower,
					ByteBufCodecs.FLOAT, ProfileSyncPayload::grown,
					ByteBufCodecs.VAR_INT.map(page -> page - 1, page -> page + 1), ProfileSyncPayload::building,
					ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(192)),
					ProfileSyncPayload::active,
					Pages.STREAM_CODEC.cast(), ProfileSyncPayload::layout,
					Slots.STREAM_CODEC.cast(), ProfileSyncPayload::slots,
					ProfileSyncPayload::new);

	/**
	 * The profile's int array of keys is boxed into an unmodifiable list, because the codec
	 * handles List<Integer>.
	 */
	public static ProfileSyncPayload of(LanternProfile profile) {
		return new ProfileSyncPayload(
				profile.willpower(), profile.grown(), profile.building(), profile.activeSlots(),
				profile.layout(),
				new Slots(profile.filled(), Arrays.stream(profile.keys()).boxed().toList()));
	}

	public List<Integer> filled() {
		return slots.filled();
	}

	public List<Integer> keys() {
		return slots.keys();
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
