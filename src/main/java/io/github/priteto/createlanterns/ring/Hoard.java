package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

// The orange light's memory. While a wearer's light is orange, every worthy
// mob they kill is remembered in their persisted player data, newest first,
// and no more than SIZE are kept.
//
// A working calls back up to BROUGHT_BACK of the remembered mobs: each is
// remade from its saved data with full health and no anger, set down around
// the wearer and bound to them for a time scaled by the working's strength.
@EventBusSubscriber(modid = "createlanterns")
public final class Hoard {
	// The list of kill records under the player's PlayerPersisted compound.
	public static final String KEY = "createlanterns:hoard";
	public static final String HOARDED = "createlanterns:hoarded";

	// How many kills a player remembers.
	static final int SIZE = 6;
	// How many of them one working calls back.
	static final int BROUGHT_BACK = 3;
	// How long a called-back mob serves at full strength (30s).
	static final int TICKS = 600;
	// Distances from the wearer tried, in order, when placing a raised mob.
	static final double[] REACHES = {2.5D, 4D, 1.5D};

	// Saved keys dropped from a remembered kill: identity, position and
	// motion, transient combat and status state, ownership and the like.
	static final Set<String> FORGOTTEN = Set.of(
			"UUID", "Pos", "Motion", "Rotation", "FallDistance", "Fire", "Air",
			"OnGround", "PortalCooldown", "Passengers", "Tags",
			"NeoForgeData", "neoforge:attachments", "Health", "HurtTime",
			"HurtByTimestamp", "DeathTime", "AbsorptionAmount",
			"active_effects", "attributes", "FallFlying",
			"SleepingX", "SleepingY", "SleepingZ", "Brain",
			"leash", "NoAI", "DeathLootTable", "DeathLootTableSeed",
			"Invulnerable", "Glowing", "TicksFrozen", "HasVisualFire",
			"PersistenceRequired", "AngerTime", "AngryAt", "Owner",
			"ignited");

	// --- The memory ----------------------------------------------------

	// Whether a kill is worth remembering: a mob that is neither great nor
	// already risen, not a tamed pet, and hostile or neutral.
	static boolean worth(LivingEntity living) {
		if (!(living instanceof Mob mob)) return false;
		if (LightAbilities.great(mob)
				|| mob.getTags().contains("createlanterns:risen")) {
			return false;
		}
		// a tamed companion is never taken
		if (mob instanceof TamableAnimal pet && pet.isTame()) return false;
		return mob instanceof Enemy || mob instanceof NeutralMob;
	}

	// The saved form of one kill, with the forgotten keys removed and the
	// entity type id stamped so it can be recreated.
	static CompoundTag remember(Mob mob) {
		// saveWithoutId leaves out the type id, and EntityType.create needs it to know what to
		// make, so it is stamped back after the strip.
		CompoundTag kept = mob.saveWithoutId(new CompoundTag());
		// Dropping UUID lets each rising get a fresh identity, and dropping Pos leaves its
		// position to place. With Health gone, bringBack sets full health itself.
		for (String key : FORGOTTEN) kept.remove(key);
		kept.putString("id",
				EntityType.getKey(mob.getType()).toString());
		return kept;
	}

	// The wearer's remembered kills, newest first.
	public static List<CompoundTag> kept(Player player) {
		ListTag list = player.getPersistentData()
				.getCompound("PlayerPersisted")
				.getList(KEY, Tag.TAG_COMPOUND);
		List<CompoundTag> kept = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) kept.add(list.getCompound(i));
		return kept;
	}

	// A fresh kill, newest first; no more than SIZE stay.
	static void keep(Player player, CompoundTag kill) {
		List<CompoundTag> kept = kept(player);
		// The new kill goes in front and the oldest falls off the end. With SIZE 6, a seventh kill
		// pushes out the first.
		kept.addFirst(kill);
		while (kept.size() > SIZE) kept.removeLast();
		ListTag list = new ListTag();
		list.addAll(kept);
		// getCompound hands back a new empty compound when the key is absent, so the compound is
		// put back to make a first kill stick.
		CompoundTag persisted = player.getPersistentData()
				.getCompound("PlayerPersisted");
		persisted.put(KEY, list);
		player.getPersistentData().put("PlayerPersisted", persisted);
	}

	// Remembers a worthy kill made by a player whose light is orange.
	@SubscribeEvent
	static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		// getEntity is the causing entity, so a kill by the player's arrow counts as well as a
		// melee kill.
		if (dead.level().isClientSide()
				|| !(event.getSource().getEntity() instanceof ServerPlayer killer)
				|| !LightPowers.lit(killer, "orange")
				|| !worth(dead)) return;
		// worth passes only a Mob, so this cast holds.
		keep(killer, remember((Mob) dead));
	}

	// --- The working ---------------------------------------------------

	// One working: up to BROUGHT_BACK of the newest remembered kills are
	// remade, serving for a time scaled by the working's strength. Returns
	// false when nothing could be brought back.
	static boolean hoard(ServerPlayer player, float scale) {
		List<CompoundTag> kept = kept(player);
		if (kept.isEmpty()) return false;
		ServerLevel level = player.serverLevel();
		Spectrum light = LightPowers.lightOf(player);
		// The service time is scaled from 30s. A scale of 0.5 gives 300 ticks and 1.5 gives 900.
		int grief = Math.round(TICKS * scale);
		int home = 0;
		// Records are only read here, never removed, so the same kills can be called again. A
		// record that fails is skipped and the next one is tried, up to BROUGHT_BACK successes.
		for (int i = 0; i < kept.size() && home < BROUGHT_BACK; i++) {
			// The seat count is fixed before any attempt. With five records it is 3 even if some
			// fail, so the spread stays centred on the seats planned.
			Mob made = bringBack(level, player, kept.get(i),
					home, Math.min(BROUGHT_BACK, kept.size()), grief, light);
			if (made != null) home++;
		}
		if (home == 0) return false;
		LightPowers.sound(player, SoundEvents.SCULK_CATALYST_BLOOM,
				1.4F, 1.1F);
		LightPowers.sound(player, SoundEvents.ARMOR_EQUIP_GOLD.value(),
				1.2F, 0.7F);
		return true;
	}

	// One rising from a copy of the kill record. Null when the record
	// cannot be recreated as a mob or no spot around the wearer has room.
	@Nullable
	static Mob bringBack(ServerLevel level, ServerPlayer player,
			CompoundTag kill, int home, int seats, int grief,
			Spectrum light) {
		Entity made;
		try {
			// The record is copied so nothing done while creating the mob alters the stored kill.
			// Bad saved data throws, and that one kill is skipped with a debug log.
			made = EntityType.create(kill.copy(), level).orElse(null);
		} catch (RuntimeException e) {
			CreateLanterns.LOGGER.debug(
					"A hoarded {} could not be brought back",
					kill.getString("id"), e);
			return null;
		}
		if (!(made instanceof Mob mob)) return null;
		mob.setHealth(mob.getMaxHealth());
		if (mob instanceof NeutralMob angered) angered.stopBeingAngry();
		// A mob with no room is never added to the level, so a failed placement leaves nothing
		// behind.
		if (!place(level, mob, player, home, seats)) return null;
		Sworn.hoarded(mob);
		level.addFreshEntity(mob);
		Sworn.construct(mob, player, grief, light.hardLight());
		LightFx.send(level, LightFx.Kind.RISE, mob.position(),
				Vec3.ZERO, light.hardLight(), mob.getBbHeight(),
				light.dark(), 96, player);
		return mob;
	}

	// Sets a rising on the ground around the wearer: each reach in turn,
	// three angles per reach, spread by the mob's seat among the others.
	// False when no tried spot has room.
	static boolean place(ServerLevel level, Mob mob, ServerPlayer player,
			int home, int seats) {
		float yaw = player.getYRot() * Mth.DEG_TO_RAD;
		for (double reach : REACHES) {
			for (int turn = 0; turn < 3; turn++) {
				// Seats are 0.9 rad apart and centred on the wearer's facing. With 3 seats, home
				// 0, 1 and 2 sit at -0.9, 0 and +0.9. Each turn adds 2.1 rad, so three turns go
				// nearly all the way round.
				double angle = yaw
						+ (home - (seats - 1) / 2D) * 0.9D
						+ turn * 2.1D;
				// (-sin, cos) of the yaw is the way a Minecraft entity faces, so angle offset 0 is
				// straight ahead of the wearer.
				Vec3 spot = player.position().add(
						-Math.sin(angle) * reach, 0D,
						Math.cos(angle) * reach);
				if (LightAbilities.stand(level, mob, spot,
						player.getYRot())) {
					return true;
				}
			}
		}
		return false;
	}
}
