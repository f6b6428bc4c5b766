package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * The linked ship, where the link came from, and what just happened to it.
 */
public record ShipLinkPayload(UUID ship, ShipLinkPayload.Source source, ShipLinkPayload.News news)
		implements CustomPacketPayload {

	/** Where the link came from; {@code NONE} is no link at all. */
	public enum Source {
		/**
		 * Both enums travel by ordinal, so their constant order is part of the wire format.
		 */
		NONE,
		TYPEWRITER,
		GRIP
	}

	/** What just happened to the link. */
	public enum News {
		QUIET,
		LINKED,
		UNLINKED,
		TAKEN,
		OFF,
		TOO_FAR,
		PILOTED
	}

	/** No ship. */
	public static final UUID NONE = new UUID(0, 0);

	public static final CustomPacketPayload.Type<ShipLinkPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("ship_link"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ShipLinkPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ShipLinkPayload::ship,
			NeoForgeStreamCodecs.enumCodec(Source.class), ShipLinkPayload::source,
			NeoForgeStreamCodecs.enumCodec(News.class), ShipLinkPayload::news,
			ShipLinkPayload::new);

	/** Whether a ship is linked: a real UUID, not {@link #NONE}. */
	public boolean linked() {
		// Only the ship is checked; a GRIP or TYPEWRITER source with ship NONE still reads as
		// unlinked.
		return !NONE.equals(ship);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
