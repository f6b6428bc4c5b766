package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rings that are not held by anyone, kept in the overworld's saved data until
 * something takes them.
 */
public final class RingsInTransit extends SavedData {

	/**
	 * The saved-data key; renaming it leaves rings saved under the old name unread.
	 */
	static final String NAME = "createlanterns_rings_in_transit";

	private static final Factory<RingsInTransit> FACTORY =
			new Factory<>(RingsInTransit::new, RingsInTransit::load);

	/**
	 * id and ring are fixed; change the rest through RingsInTransit so the data is marked dirty.
	 */
	public static final class Loose {
		final UUID id;
		final ItemStack ring;
		ResourceKey<Level> dimension;
		Vec3 at;
		/** The seeker showing it now, or null. */
		@Nullable UUID seeker;
		/** Game time of the next look for it. */
		long nextLook;
		/** The player who left this, and until when. */
		@Nullable UUID leftBy;
		/**
		 * Only meaningful, and only saved, when leftBy is set.
		 */
		long leftUntil;

		Loose(UUID id, ItemStack ring, ResourceKey<Level> dimension, Vec3 at) {
			this.id = id;
			this.ring = ring;
			this.dimension = dimension;
			this.at = at;
		}

		public UUID id() {
			return id;
		}

		public ItemStack ring() {
			return ring;
		}

		public ResourceKey<Level> dimension() {
			return dimension;
		}

		public Vec3 at() {
			return at;
		}

		@Nullable
		public UUID seeker() {
			return seeker;
		}
	}

	/**
	 * Keeps insertion order, so all() and the saved list follow the order rings were added.
	 */
	private final Map<UUID, Loose> rings = new LinkedHashMap<>();

	public static RingsInTransit get(MinecraftServer server) {
		// One list for the whole world, in the overworld's storage.
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
	}

	/**
	 * Round-trips the current data through its saved form and puts the fresh copy
	 * back in storage in place of the old one.
	 */
	public static RingsInTransit reload(MinecraftServer server) {
		// Entries the save leaves out, such as empty stacks, and entries load cannot read are gone
		// afterwards. The old instance is no longer the stored one.
		HolderLookup.Provider registries = server.registryAccess();
		CompoundTag saved = get(server).save(new CompoundTag(), registries);
		RingsInTransit fresh = load(saved, registries);
		server.overworld().getDataStorage().set(NAME, fresh);
		return fresh;
	}

	/** Adds a ring lying at a place, with who left it and until when. */
	Loose add(ItemStack ring, ResourceKey<Level> dimension, Vec3 at,
			@Nullable UUID leftBy, long leftUntil) {
		Loose loose = new Loose(UUID.randomUUID(), ring, dimension, at);
		loose.leftBy = leftBy;
		loose.leftUntil = leftUntil;
		rings.put(loose.id, loose);
		setDirty();
		return loose;
	}

	/** The loose ring with this id, if there is one. */
	@Nullable
	public Loose get(@Nullable UUID id) {
		return id == null ? null : rings.get(id);
	}

	void remove(Loose loose) {
		// Marked dirty only if the ring was still there.
		if (rings.remove(loose.id) != null) setDirty();
	}

	/** Forgets every loose ring. */
	public void clear() {
		if (rings.isEmpty()) return;
		rings.clear();
		setDirty();
	}

	void moved(Loose loose, ResourceKey<Level> dimension, Vec3 to) {
		// Nothing changed, so nothing to mark dirty.
		if (loose.dimension == dimension && loose.at.equals(to)) return;
		loose.dimension = dimension;
		loose.at = to;
		setDirty();
	}

	void shownBy(Loose loose, @Nullable UUID seeker) {
		// Marks dirty even when the seeker is unchanged.
		loose.seeker = seeker;
		setDirty();
	}

	void lookAt(Loose loose, long when) {
		loose.nextLook = when;
		setDirty();
	}

	public List<Loose> all() {
		// A copy, so callers may remove rings while going through it.
		return new ArrayList<>(rings.values());
	}

	public int size() {
		return rings.size();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Loose loose : rings.values()) {
			// An empty stack cannot be saved, so it is left out.
			if (loose.ring.isEmpty()) continue;

			CompoundTag entry = new CompoundTag();
			entry.putUUID("id", loose.id);
			entry.put("ring", loose.ring.save(registries));
			entry.putString("dimension", loose.dimension.location().toString());
			entry.putDouble("x", loose.at.x);
			entry.putDouble("y", loose.at.y);
			entry.putDouble("z", loose.at.z);
			if (loose.seeker != null) entry.putUUID("seeker", loose.seeker);
			entry.putLong("next_look", loose.nextLook);
			if (loose.leftBy != null) {
				entry.putUUID("left_by", loose.leftBy);
				entry.putLong("left_until", loose.leftUntil);
			}
			list.add(entry);
		}
		tag.put("rings", list);
		return tag;
	}

	static RingsInTransit load(CompoundTag tag, HolderLookup.Provider registries) {
		RingsInTransit state = new RingsInTransit();
		// A missing list loads as empty.
		ListTag list = tag.getList("rings", Tag.TAG_COMPOUND);
		for (Tag raw : list) {
			CompoundTag entry = (CompoundTag) raw;
			Optional<ItemStack> ring = ItemStack.parse(registries, entry.getCompound("ring"));
			ResourceLocation dimension = ResourceLocation.tryParse(entry.getString("dimension"));
			// One bad entry is logged and skipped; the rest still load.
			if (ring.isEmpty() || !entry.hasUUID("id") || dimension == null) {
				CreateLanterns.LOGGER.warn(
						"Could not read back a ring on its way somewhere. Leaving it out: {}", entry);
				continue;
			}

			Loose loose = new Loose(entry.getUUID("id"), ring.get(),
					ResourceKey.create(Registries.DIMENSION, dimension),
					new Vec3(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z")));
			if (entry.hasUUID("seeker")) loose.seeker = entry.getUUID("seeker");
			// An absent next_look reads as 0.
			loose.nextLook = entry.getLong("next_look");
			if (entry.hasUUID("left_by")) {
				loose.leftBy = entry.getUUID("left_by");
				loose.leftUntil = entry.getLong("left_until");
			}
			state.rings.put(loose.id, loose);
		}
		return state;
	}

}
