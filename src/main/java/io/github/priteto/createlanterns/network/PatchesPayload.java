package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * A ship's patches and when each formed. A {@link #ship} of {@link #NONE} is a
 * reset. {@link #dissolvingAt} below 0 means the patches are not dissolving.
 */
public record PatchesPayload(UUID ship, UUID owner, int color, int color2, long dissolvingAt, int dissolveTicks,
		PatchesPayload.Change change, List<PatchesPayload.Patch> patches) implements CustomPacketPayload {

	/** The {@link #color2} of a payload with a single colour. */
	public static final int ONE_LIGHT = -1;

	/** The most patches one payload may carry. */
	public static final int MOST_PATCHES = 1 << 20;

	public static final UUID NONE = new UUID(0, 0);

	/**
	 * Same as cleared(NONE): WHOLE, no patches, one colour, not dissolving.
	 */
	public static final PatchesPayload RESET = new PatchesPayload(NONE, NONE, 0, ONE_LIGHT, -1, 0, Change.WHOLE,
			List.of());

	/** An empty payload for the given ship. */
	public static PatchesPayload cleared(UUID ship) {
		// Keeps the ship and clears the rest; the owner is NONE as well.
		return new PatchesPayload(ship, NONE, 0, ONE_LIGHT, -1, 0, Change.WHOLE, List.of());
	}

	/** Whether this payload names no ship. */
	public boolean reset() {
		return NONE.equals(this.ship);
	}

	/** Whether the patches are dissolving. */
	public boolean dissolving() {
		// Any negative value, not just -1, counts as not dissolving. Every long survives the +1
		// shift: Long.MAX_VALUE wraps to MIN_VALUE on write and back on read.
		return this.dissolvingAt >= 0;
	}

	/** A patch's position and when it formed. */
	public record Patch(long pos, long formedAt) {

		/**
		 * Two VAR_LONGs make 2 to 20 bytes per patch. A negative pos or formedAt always takes the
		 * full 10 bytes.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Patch> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_LONG, Patch::pos,
				ByteBufCodecs.VAR_LONG, Patch::formedAt,
				Patch::new);

	}

	/** What this payload says about its ship's patches. */
	public enum Change {
		/**
		 * enumCodec sends the ordinal, so reordering or inserting constants changes what values
		 * already in use mean.
		 */
		WHOLE,
		ADDED,
		LEFT
	}

	public static final CustomPacketPayload.Type<PatchesPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("patches"));

	private static final StreamCodec<RegistryFriendlyByteBuf, Change> CHANGE_CODEC = NeoForgeStreamCodecs
			.enumCodec(Change.class).cast();

	/**
	 * Read must consume fields in exactly the order write puts them, undoing the +1 shift on
	 * dissolvingAt.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PatchesPayload> STREAM_CODEC = StreamCodec
			.of((buf, p) -> {
				UUIDUtil.STREAM_CODEC.encode(buf, p.ship);
				UUIDUtil.STREAM_CODEC.encode(buf, p.owner);
				buf.writeInt(p.color);
				buf.writeInt(p.color2);
				// Shifted by one so that -1 (not dissolving) is written as 0.
				buf.writeVarLong(p.dissolvingAt + 1);
				buf.writeVarInt(p.dissolveTicks);
				CHANGE_CODEC.encode(buf, p.change);
				// The limit is checked on both encode and decode: 1,048,576 patches at most.
				ByteBufCodecs.<RegistryFriendlyByteBuf, Patch, List<Patch>>collection(ArrayList::new, Patch.STREAM_CODEC, MOST_PATCHES)
						.encode(buf, p.patches);
			}, buf -> new PatchesPayload(
					UUIDUtil.STREAM_CODEC.decode(buf),
					UUIDUtil.STREAM_CODEC.decode(buf),
					buf.readInt(), buf.readInt(), buf.readVarLong() - 1, buf.readVarInt(), CHANGE_CODEC.decode(buf),
					ByteBufCodecs.<RegistryFriendlyByteBuf, Patch, List<Patch>>collection(ArrayList::new,
							Patch.STREAM_CODEC, MOST_PATCHES).decode(buf)));

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
