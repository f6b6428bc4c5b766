package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.network.FarBeamsPayload;
import io.github.priteto.createlanterns.weapon.WeaponCycle;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tells players who do not track a rifle's chunk about its beam, when the beam passes within
 * SEEN of their eyes.
 */
public final class BeamWatchers {
	/**
	 * how close a beam must pass to a player's eye for the player to be told about it.
	 */
	public static final double SEEN = 256.0;

	private static final int TELL_EVERY = 10;

	private BeamWatchers() {
	}

	/**
	 * tells far watchers about a rifle's beam on a change, or every TELL_EVERY ticks while active.
	 */
	public static void tell(ServerLevel level, LaserRifleBlockEntity rifle, WeaponCycle.Change change) {
		tell(level, rifle, change, false);
	}

	/**
	 * as above; now forces the periodic update to be due.
	 */
	public static void tell(ServerLevel level, LaserRifleBlockEntity rifle, WeaponCycle.Change change, boolean now) {
		boolean active = rifle.phase().active();
		// floorMod keeps the remainder non-negative for a negative hash, and the position hash
		// staggers rifles across ticks. For example, time 100 with hash -3 gives 97 mod 10 = 7.
		boolean due = now || Math.floorMod(level.getGameTime() + rifle.getBlockPos().hashCode(), TELL_EVERY) == 0;
		// A change is always sent. Without one, only active rifles send, and only on due ticks.
		if (change == WeaponCycle.Change.NONE && (!active || !due)) {
			return;
		}

		Vec3 muzzle = rifle.muzzle();
		Vec3 aim = rifle.aim();
		boolean firing = rifle.phase() == WeaponCycle.Phase.FIRING;
		long id = rifle.getBlockPos().asLong();
		if (!active) {
			forget(level, rifle);
			return;
		}

		double reach = firing ? rifle.reach() : 0;
		// The told reach only grows while the rifle is active. Later sends, including the forget,
		// then reach everyone told about the longest beam so far.
		rifle.toldReach(Math.max(rifle.toldReach(), reach));
		FarBeamsPayload payload = new FarBeamsPayload(List.of(new FarBeamsPayload.Beam(id, firing, muzzle, aim,
				(float) reach, firing && rifle.lands(), firing && rifle.endless(), rifle.charged(), rifle.rate(),
				rifle.power(), rifle.phaseTicks())), List.of());
		send(level, rifle, muzzle, aim, rifle.toldReach(), payload);
	}

	/**
	 * tells a rifle's far watchers its beam is over.
	 */
	public static void forget(ServerLevel level, LaserRifleBlockEntity rifle) {
		// The told reach is read before it is reset, so the forget covers every player who may
		// have been told.
		send(level, rifle, rifle.muzzle(), rifle.aim(), rifle.toldReach(),
				new FarBeamsPayload(List.of(), List.of(rifle.getBlockPos().asLong())));
		rifle.toldReach(0.0);
	}

	private static void send(ServerLevel level, LaserRifleBlockEntity rifle, Vec3 muzzle, Vec3 aim, double reach,
	                    FarBeamsPayload payload) {
		List<ServerPlayer> players = level.players();
		if (players.isEmpty()) {
			return;
		}
		ChunkPos home = new ChunkPos(rifle.getBlockPos());
		List<ServerPlayer> loaded = level.getChunkSource().chunkMap.getPlayers(home, false);
		for (ServerPlayer player : players) {
			// Players who track or load the rifle's chunk are skipped.
			if (player.getChunkTrackingView().contains(home) || loaded.contains(player)) {
				continue;
			}
			Vec3 eye = player.getEyePosition();
			// Squared distances are compared here. A NaN distance fails the test and so counts as
			// seen.
			if (!(LaserBeam.nearest(muzzle, aim, reach, eye).distanceToSqr(eye) > SEEN * SEEN)) {
				PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
			}
		}
	}
}
