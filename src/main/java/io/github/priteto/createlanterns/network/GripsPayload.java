package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * The grips of every lantern, as a list of entries. Each entry names its
 * <b>bearer</b>, the body or entity it holds, an anchor, its kind and its
 * colour.
 */
public record GripsPayload(List<GripsPayload.Entry> grips) implements CustomPacketPayload {

	/**
	 * Three doubles, 24 bytes, so anchors keep full precision, unlike the float push in
	 * KnockbackPayload.
	 */
	static final StreamCodec<FriendlyByteBuf, Vec3> VEC3 = StreamCodec.composite(
			ByteBufCodecs.DOUBLE, Vec3::x, ByteBufCodecs.DOUBLE, Vec3::y, ByteBufCodecs.DOUBLE, Vec3::z, Vec3::new);

	/** {@link Entry#body} of an entry that names no body. */
	public static final UUID NO_BODY = new UUID(0L, 0L);

	/** A lantern held. */
	public static final byte HELD = 0;
	/** A lantern pinned. */
	public static final byte PINNED = 1;
	/** A ridden grip. */
	public static final byte RIDDEN = 2;
	/** A ridden grip that is settling. */
	public static final byte SETTLING = 3;
	/** A held lantern being wound. */
	public static final byte WINDING = 4;

	/**
	 * One grip. {@link #body} names a body by UUID, or is {@link #NO_BODY}; an
	 * {@link #entity} of {@code -1} means the grip is not on an entity.
	 */
	public record Entry(int bearer, UUID body, int entity, Vec3 anchor, byte kind, int color) {

		/**
		 * Wire order is bearer, body, entity, anchor, kind, colour; both sides must keep this
		 * order. An entity of -1 as a VAR_INT takes 5 bytes, and the colour always takes 4.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Entry::bearer, UUIDUtil.STREAM_CODEC, Entry::body,
				ByteBufCodecs.VAR_INT, Entry::entity, VEC3, Entry::anchor, ByteBufCodecs.BYTE, Entry::kind,
				ByteBufCodecs.INT, Entry::color, Entry::new);

		/**
		 * A grip on a body at an anchor: {@link GripsPayload#PINNED} if
		 * {@code pinned}, else {@link GripsPayload#HELD}.
		 */
		public static Entry body(int bearer, UUID body, Vec3 anchor, boolean pinned, int color) {
			// An entity of -1 makes isEntity() false for body grips.
			return new Entry(bearer, body, -1, anchor, pinned ? PINNED : HELD, color);
		}

		/**
		 * A grip on an entity, named by its integer id: {@link GripsPayload#PINNED}
		 * if {@code pinned}, else {@link GripsPayload#HELD}.
		 */
		public static Entry entity(int bearer, int entity, boolean pinned, int color) {
			// NO_BODY and Vec3.ZERO fill the unused fields, so entity grips carry no body and no
			// anchor.
			return new Entry(bearer, NO_BODY, entity, Vec3.ZERO, pinned ? PINNED : HELD, color);
		}

		/**
		 * A ridden grip at the rider's feet: {@link GripsPayload#SETTLING} if
		 * {@code settling}, else {@link GripsPayload#RIDDEN}.
		 */
		public static Entry ride(int bearer, UUID body, Vec3 feet, boolean settling, int color) {
			// Ridden grips use the body and the feet as the anchor, with no entity.
			return new Entry(bearer, body, -1, feet, settling ? SETTLING : RIDDEN, color);
		}

		public boolean pinned() {
			return kind == PINNED;
		}

		public boolean ridden() {
			return kind == RIDDEN;
		}

		public boolean winding() {
			return kind == WINDING;
		}

		/** In someone's hand: {@link GripsPayload#HELD} or {@link GripsPayload#WINDING}. */
		public boolean inHand() {
			return kind == HELD || kind == WINDING;
		}

		/** This entry as {@link GripsPayload#WINDING} if it is held, otherwise unchanged. */
		public Entry wound() {
			// Only HELD is turned into WINDING; any other kind returns this same instance.
			return kind == HELD ? new Entry(bearer, body, entity, anchor, WINDING, color) : this;
		}

		public boolean settling() {
			return kind == SETTLING;
		}

		public boolean held() {
			// Counts RIDDEN, unlike inHand(), and leaves out PINNED and SETTLING. A kind byte
			// outside 0 to 4 passes the codec, and then every predicate here is false.
			return kind == HELD || kind == RIDDEN || kind == WINDING;
		}

		/** The spectrum looked up from this entry's colour. */
		public Spectrum band() {
			return GLRegistries.byHardLight(color);
		}

		public boolean isEntity() {
			// Any negative id, not just -1, reads as not on an entity.
			return entity >= 0;
		}

	}

	/**
	 * The list codec below fails with more than 1024 entries, both on write and on read.
	 */
	public static final CustomPacketPayload.Type<GripsPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("grips"));

	/** At most 1024 entries. */
	public static final StreamCodec<RegistryFriendlyByteBuf, GripsPayload> STREAM_CODEC = StreamCodec
			.composite(Entry.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), GripsPayload::grips, GripsPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
