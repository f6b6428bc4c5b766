package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The little glow that carries a ring to its chosen player. It flies in front of
 * them and offers the ring, waits somewhere for a nearby player to be judged, or
 * rises away and is gone.
 *
 * <p>Only waiting seekers and those standing for a loose ring are saved; one still
 * flying to somebody is not.
 */
public class RingSeeker extends Entity {

	/**
	 * Holds the band's name; band() matches it against registry paths and falls back to green, so
	 * an unknown name shows as green.
	 */
	private static final EntityDataAccessor<String> BAND =
			SynchedEntityData.defineId(RingSeeker.class, EntityDataSerializers.STRING);
	/**
	 * Holds a Mode ordinal; mode() reads any value outside the enum as LEAVING.
	 */
	private static final EntityDataAccessor<Byte> MODE =
			SynchedEntityData.defineId(RingSeeker.class, EntityDataSerializers.BYTE);
	/** The entity id of the player it is going to, or -1. Synced so the client knows
	 * who it is flying to. */
	private static final EntityDataAccessor<Integer> CHOSEN =
			SynchedEntityData.defineId(RingSeeker.class, EntityDataSerializers.INT);

	public static final int OFFER_TICKS = 20 * 60;

	public enum Mode {
		/** Flying to the chosen player. */
		SEEKING,
		/** Settled in front of them, waiting on the answer. */
		OFFERING,
		/** Rising away, then gone. */
		LEAVING,
		/** Hovering in place until a nearby player is judged. */
		WAITING;

		private static final Mode[] VALUES = values();
	}

	@Nullable private UUID chosen;

	/** Set for rings left waiting, and for saved ones that stand for no loose ring. */
	private boolean fromWreck;
	/** The Mantle flight this is offering the ring for, if any. Cleared on leaving. */
	@Nullable private UUID flight;

	/**
	 * Ticks spent rising before it is discarded or handed back to its loose ring.
	 */
	static final int LEAVE_TICKS = 50;

	/**
	 * Reset only when the mode really changes, and counted up before each tick's work, so the
	 * first tick of a new mode sees 1.
	 */
	private int modeTicks;
	/** Ticks spent offering; for a Mantle flight the offer times out on this rather than on {@link #modeTicks}. */
	private int offeringTicks;

	static final double WAKE_RANGE = 12.0;
	/** How long before the same player is judged again. */
	static final int JUDGE_COOLDOWN_TICKS = 20 * 60;
	/** When each player was last judged. */
	private final Map<UUID, Long> judged = new HashMap<>();

	/** The loose ring this stands for, if any. */
	@Nullable private UUID homing;

	public RingSeeker(EntityType<? extends RingSeeker> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	public static RingSeeker createSeeking(ServerLevel level, Spectrum band, Vec3 at, ServerPlayer player) {
		RingSeeker seeker = new RingSeeker(GLEntities.RING_SEEKER.get(), level);
		seeker.setBand(band);
		seeker.setPos(at);
		seeker.choose(player);
		seeker.setMode(Mode.SEEKING);
		return seeker;
	}

	/** A seeker flying to the player for a Mantle flight. */
	static RingSeeker passed(ServerLevel level, Spectrum band, Vec3 at, ServerPlayer player,
			UUID flight) {
		RingSeeker seeker = createSeeking(level, band, at, player);
		seeker.flight = flight;
		return seeker;
	}

	static RingSeeker flung(ServerLevel level, Spectrum band, Vec3 at, Vec3 motion) {
		RingSeeker seeker = new RingSeeker(GLEntities.RING_SEEKER.get(), level);
		seeker.setBand(band);
		seeker.setPos(at);
		seeker.setDeltaMovement(motion);
		// Starts leaving with the given motion; leave() damps it by a tenth each tick while
		// lifting it.
		seeker.setMode(Mode.LEAVING);
		return seeker;
	}

	/**
	 * Wait somewhere visible until the given game time and then leave.
	 */
	public static RingSeeker waiting(ServerLevel level, Spectrum band, Vec3 at, long until) {
		RingSeeker seeker = new RingSeeker(GLEntities.RING_SEEKER.get(), level);
		seeker.setBand(band);
		seeker.setPos(at);
		seeker.waitUntil = until;
		seeker.fromWreck = true;
		seeker.setMode(Mode.WAITING);
		return seeker;
	}

	/**
	 * Stand one up, waiting, for a loose ring.
	 */
	static RingSeeker loose(ServerLevel level, Spectrum band, UUID homing, Vec3 at) {
		RingSeeker seeker = new RingSeeker(GLEntities.RING_SEEKER.get(), level);
		seeker.setBand(band);
		seeker.setPos(at);
		seeker.homing = homing;
		seeker.setMode(Mode.WAITING);
		return seeker;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(BAND, "green");
		builder.define(MODE, (byte) Mode.SEEKING.ordinal());
		builder.define(CHOSEN, -1);
	}

	// --- What it is ---

	public Spectrum band() {
		String id = entityData.get(BAND);
		for (DeferredHolder<Spectrum, Spectrum> entry : GLRegistries.BANDS) {
			if (entry.getId().getPath().equals(id)) return entry.get();
		}
		return GLRegistries.GREEN.get();
	}

	private void setBand(Spectrum band) {
		entityData.set(BAND, band.name());
	}

	/** The power ring of its own band. */
	public ItemStack ring() {
		int slot = 0;
		Spectrum band = band();
		// The slot is the band's index in BANDS, so POWER_RINGS must list rings in the same order;
		// a band not found gives the ring at index 0.
		for (int i = 0; i < GLRegistries.BANDS.size(); i++) {
			if (GLRegistries.BANDS.get(i).get() == band) slot = i;
		}
		return new ItemStack(GLItems.POWER_RINGS.get(slot).get());
	}

	// --- What it is doing ---

	public Mode mode() {
		int v = entityData.get(MODE);
		return v >= 0 && v < Mode.VALUES.length ? Mode.VALUES[v] : Mode.LEAVING;
	}

	public boolean isFromWreck() {
		return fromWreck;
	}

	void setMode(Mode mode) {
		// Setting the same mode again keeps the count going. Leaving drops the flight, so tick()
		// stops checking it.
		if (mode() != mode) modeTicks = 0;
		if (mode == Mode.LEAVING) flight = null;
		entityData.set(MODE, (byte) mode.ordinal());
	}

	/** The flight this is offering the ring for, if there is one. */
	@Nullable
	public UUID flight() {
		return flight;
	}

	/** The loose ring it stands for, if any. */
	@Nullable
	public UUID homing() {
		return homing;
	}

	void setHoming(UUID id) {
		this.homing = id;
	}

	public int modeTicks() {
		return modeTicks;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// The client resets its own count when the synced mode changes.
		if (key.equals(MODE)) modeTicks = 0;
	}

	/** -1 for nobody. */
	public int chosenId() {
		return entityData.get(CHOSEN);
	}

	@Nullable
	public UUID chosen() {
		return chosen;
	}

	void choose(ServerPlayer player) {
		this.chosen = player.getUUID();
		// The UUID finds the player on the server; the entity id is what the client gets.
		entityData.set(CHOSEN, player.getId());
	}

	void unchoose() {
		this.chosen = null;
		entityData.set(CHOSEN, -1);
	}

	@Nullable
	private ServerPlayer chosenPlayer() {
		if (chosen == null || !(level() instanceof ServerLevel level)) return null;
		return level.getPlayerByUUID(chosen) instanceof ServerPlayer player ? player : null;
	}

	// --- Behaviour ---

	@Override
	public void tick() {
		super.tick();
		modeTicks++;
		if (level().isClientSide) return;

		// A seeker its loose ring no longer shows is removed before it moves.
		if (homing != null && !RingHoming.stillShows(this)) {
			discard();
			return;
		}
		if (flight != null && !Mantle.flying(((ServerLevel) level()).getServer(), flight)) {
			setMode(Mode.LEAVING);
		}

		switch (mode()) {
			case SEEKING -> seek();
			case OFFERING -> offer();
			case LEAVING -> leave();
			case WAITING -> waitFor();
		}
	}

	/**
	 * Just ahead of the player's eyes along their horizontal facing, and a little low.
	 */
	static Vec3 before(Player player) {
		Vec3 forward = player.getLookAngle().multiply(1, 0, 1);
		// Looking straight up or down leaves almost no horizontal part (under 0.01 long), so it
		// falls back to +Z.
		forward = forward.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : forward.normalize();
		return player.getEyePosition().add(forward.scale(1.25)).add(0, -0.3, 0);
	}

	private void seek() {
		if (homing != null && !RingHoming.canSeek(this)) return;

		ServerPlayer player = chosenPlayer();
		if (player == null || !player.isAlive() || player.level() != level()) {
			setMode(Mode.LEAVING);
			return;
		}

		Vec3 target = before(player);
		Vec3 delta = target.subtract(position());
		double distance = delta.length();

		// 0.4 blocks, or a cap of 600 ticks (30 seconds).
		if (distance < 0.4 || modeTicks > 20 * 30) {
			// Close enough, or it took too long: snap in front of the player.
			setPos(before(player));
			setDeltaMovement(Vec3.ZERO);
			if (homing != null) {
				RingHoming.arrived(player, this);
			} else {
				// offeringTicks is never reset, so once any time has been spent offering this
				// stays false.
				boolean firstOffer = offeringTicks == 0;
				setMode(Mode.OFFERING);
				level().playSound(null, getX(), getY(), getZ(),
						GLSounds.RING_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
				if (flight == null) {
					Calling.offered(player, this);
				} else if (firstOffer) {
					// A flight's ring is only announced the first time it arrives.
					Mantle.offered(player, this);
				}
			}
			return;
		}

		// Faster the further it has to go.
		double speed = Math.min(1.8, 0.1 + distance * 0.085);
		Vec3 motion = getDeltaMovement().scale(0.82).add(delta.scale(speed / distance * 0.18));
		setDeltaMovement(motion);
		setPos(position().add(motion));
	}

	private void offer() {
		if (homing != null) {
			RingHoming.offering(this);
			return;
		}

		ServerPlayer player = chosenPlayer();
		if (player == null || !player.isAlive() || player.level() != level()) {
			setMode(Mode.LEAVING);
			return;
		}

		if (player.distanceTo(this) > GIVE_UP_RANGE) {
			// Too far: a flight's ring follows them again, any other leaves.
			setMode(flight != null ? Mode.SEEKING : Mode.LEAVING);
			return;
		}

		// Counted across repeat offers, so following the player again does not restart a flight's
		// timeout.
		offeringTicks++;

		// Hold in front of them and bob.
		Vec3 hover = before(player).add(0, 0.06 * Math.sin(tickCount * 0.12), 0);
		// Closes a quarter of the gap each tick; the bob is 0.06 blocks with a period of about 52
		// ticks.
		Vec3 motion = hover.subtract(position()).scale(0.25);
		setDeltaMovement(motion);
		setPos(position().add(motion));

		int limit = GLConfig.SERVER.calling().offerTicks();
		// The limit comes from server config; plain offers time out on modeTicks instead.
		if ((flight != null ? offeringTicks : modeTicks) > limit) {
			if (flight != null) Mantle.ignored(player, this);
			else Calling.ignored(player, this);
			setMode(Mode.LEAVING);
		}
	}

	private void leave() {
		// True only on the first tick of leaving, so the sound plays once.
		if (modeTicks == 1) {
			level().playSound(null, getX(), getY(), getZ(),
					GLSounds.FLIGHT_TAKEOFF.get(), SoundSource.PLAYERS, 0.8F, 1.3F);
		}
		// Upward speed settles near 0.9 blocks per tick, since v = 0.9v + 0.09.
		Vec3 motion = getDeltaMovement().scale(0.9).add(0, 0.09, 0);
		setDeltaMovement(motion);
		setPos(position().add(motion));
		if (modeTicks <= LEAVE_TICKS) return;

		// One standing for a loose ring is handed back to it; anything else is gone.
		if (homing != null) RingHoming.outOfSight(this);
		else discard();
	}

	/** Hover over a point, bobbing. */
	void hover(Vec3 at) {
		Vec3 motion = at.add(0, 0.06 * Math.sin(tickCount * 0.12), 0)
				.subtract(position()).scale(0.25);
		setDeltaMovement(motion);
		setPos(position().add(motion));
	}

	static final double GIVE_UP_RANGE = 40.0;

	private long waitUntil = Long.MAX_VALUE;

	private void waitFor() {
		// Bob in place; one standing for a loose ring rises a little at first.
		double lift = homing != null && modeTicks < 30 ? 0.035 : 0;
		setDeltaMovement(new Vec3(0, lift + 0.004 * Math.cos(tickCount * 0.08), 0));
		setPos(position().add(getDeltaMovement()));
		// One standing for a loose ring never times out or judges players here.
		if (homing != null) return;
		if (level().getGameTime() > waitUntil) {
			setMode(Mode.LEAVING);
			return;
		}
		// Players are checked every 10 ticks, within 12 blocks (144 squared).
		if (tickCount % 10 != 0 || !(level() instanceof ServerLevel level)) return;

		long now = level.getGameTime();
		for (ServerPlayer player : level.players()) {
			if (player.isSpectator()) continue;
			if (player.distanceToSqr(this) > WAKE_RANGE * WAKE_RANGE) continue;

			// Each player is judged at most once per cooldown.
			Long decided = judged.get(player.getUUID());
			if (decided != null && now - decided < JUDGE_COOLDOWN_TICKS) continue;
			// Stamped before judging, so a failed judgement also starts the 60-second cooldown.
			judged.put(player.getUUID(), now);

			// The first player chosen ends the pass; later players are not stamped.
			if (Calling.judge(player, this)) {
				choose(player);
				setMode(Mode.SEEKING);
				return;
			}
		}
	}

	// --- Interaction ---

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		if (level().isClientSide) return InteractionResult.SUCCESS;

		if (player instanceof ServerPlayer serverPlayer) {
			if (Calling.answer(serverPlayer, this, player.isSecondaryUseActive())) {
				return InteractionResult.SUCCESS;
			}
		}
		return InteractionResult.PASS;
	}

	/** Handed over; it goes now. */
	void taken() {
		discard();
	}

	// --- Physics ---

	@Override
	public boolean isPickable() {
		return mode() != Mode.LEAVING;
	}

	@Override
	public boolean skipAttackInteraction(Entity attacker) {
		return true;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	// --- Persistence ---

	@Override
	public boolean shouldBeSaved() {
		// Only waiting seekers and those standing for a loose ring are saved; one
		// still flying to somebody is not.
		return (homing != null || mode() == Mode.WAITING) && super.shouldBeSaved();
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		if (tag.contains("band")) entityData.set(BAND, tag.getString("band"));
		if (tag.contains("wait_until")) waitUntil = tag.getLong("wait_until");
		if (tag.hasUUID("homing")) homing = tag.getUUID("homing");
		// Not saved; derived so it is set exactly when it stands for no loose ring. The flight is
		// not restored either.
		fromWreck = homing == null;
		// Always comes back waiting, with nobody chosen and no judge history.
		setMode(Mode.WAITING);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putString("band", entityData.get(BAND));
		tag.putLong("wait_until", waitUntil);
		if (homing != null) tag.putUUID("homing", homing);
	}
}
