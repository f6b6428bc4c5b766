package io.github.priteto.createlanterns.ring;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

import org.jetbrains.annotations.Nullable;

/** @see RingService */
public final class RingState {
	/** Grace period for resolve, in ticks (~2 s). */
	public static final int RESOLVE_GRACE_TICKS = 40;

	/** The shoulder bits by side: side 0 is the first ring's, side 1 the second ring's, both set at three. */
	public static final int FIRST_SHOULDER = 1;
	public static final int SECOND_SHOULDER = 2;
	public static final int BOTH_SHOULDERS = FIRST_SHOULDER | SECOND_SHOULDER;

	private static final int ENERGY_SYNC_INTERVAL = 2;
	/**
	 * This is a fraction of the cap, so it works out to 0.25%.
	 */
	private static final float ENERGY_SYNC_STEP = 0.0025F;
	/**
	 * Measured in ticks, so 40 is about two seconds.
	 */
	private static final int ENERGY_SYNC_FLUSH = 40;
	private static final float RESOLVE_SYNC_STEP = 0.05F;

	/**
	 * A missing otherEnergy decodes as -1, which the constructor treats as absent and re-splits by
	 * capacity. A missing resolve decodes as full.
	 */
	public static final Codec<RingState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ItemStack.OPTIONAL_CODEC.lenientOptionalFieldOf("ring", ItemStack.EMPTY)
					.forGetter(s -> s.ring),
			Codec.BOOL.lenientOptionalFieldOf("active", false)
					.forGetter(s -> s.power.settled() == RingPower.ACTIVE),
			Codec.FLOAT.lenientOptionalFieldOf("energy", 0.0F)
					.forGetter(s -> s.energy),
			Codec.FLOAT.lenientOptionalFieldOf("resolve", 1.0F)
					.forGetter(s -> s.resolve),
			ItemStack.OPTIONAL_CODEC.lenientOptionalFieldOf("other", ItemStack.EMPTY)
					.forGetter(s -> s.other),
			Codec.STRING.lenientOptionalFieldOf("chosen", "")
					.forGetter(s -> s.chosen),
			Codec.unboundedMap(Codec.STRING, Codec.LONG).lenientOptionalFieldOf("ready", Map.of())
					.forGetter(s -> s.readyAt),
			Codec.unboundedMap(Codec.STRING, Codec.STRING).lenientOptionalFieldOf("picks", Map.of())
					.forGetter(s -> s.picks),
			Codec.FLOAT.lenientOptionalFieldOf("otherEnergy", -1.0F)
					.forGetter(s -> s.otherEnergy)
	).apply(instance, (ring, active, energy, resolve, other, chosen, readyAt, picks, otherEnergy) ->
			new RingState(ring, active, energy, resolve, other, chosen, readyAt, picks, otherEnergy)));

	/** The first worn ring, empty when none is worn. */
	private ItemStack ring = ItemStack.EMPTY;
	/** The second ring — empty while only one is worn. */
	private ItemStack other = ItemStack.EMPTY;
	private RingPower power = RingPower.INACTIVE;

	/** The combined charge of both worn rings; {@link #otherEnergy} is the second ring's part of it. */
	private float energy;
	/** The second ring's share of {@link #energy}. Zero with one ring worn. */
	private float otherEnergy;

	/** The wearer's resolve: 1 full, 0 empty. */
	private float resolve = 1.0F;

	/** The chosen light, empty when none. */
	private String chosen = "";

	/** For each key, the game tick at which it is ready again — kept with the wearer, not the ring. */
	private final Map<String, Long> readyAt = new HashMap<>();

	/** The picked ability for each light. */
	private final Map<String, String> picks = new HashMap<>();

	// Ephemeral: never persisted, always synced.
	private long powerChangedAt;
	private int transitionTicks;
	/** The cap {@link #energy} may reach. Synced. */
	private float capacity = 1.0F;
	/** Current strain, 0–1. Synced. */
	private float strain;
	/** Whether the wearer is charging. Synced. */
	private boolean charging;
	/** Whether the wearer is flying. Synced. */
	private boolean flying;
	/** Whether the wearer is cruising. Synced. */
	private boolean cruising;
	/** The wearer's current gear. Synced. */
	private int gear;
	/** Tow factor, 0–1. Synced. */
	private float tow = 1.0F;
	/** Whether the suit is on. Synced. */
	private boolean suited;
	/** When {@link #suited} last changed. Synced. */
	private long suitChangedAt = Long.MIN_VALUE / 4;
	/** The claimed shoulder bits: bit 0 the first ring's, bit 1 the second ring's. Synced. */
	private int shoulders;
	/** When the shoulders were last set. Synced. */
	private long shoulderSince = Long.MIN_VALUE / 4;
	/** When the shoulders last fired. Synced. */
	private long shoulderFires = Long.MIN_VALUE / 4;
	/** Whether both shoulders are joined; only possible with both set. Synced. */
	private boolean shoulderJoined;
	/**
	 * Long.MIN_VALUE / 4 stands for a tick far in the past. The division keeps gameTime minus it
	 * from overflowing.
	 */
	private long chargingUntil = Long.MIN_VALUE / 4;
	/** When the wearer was last shaken. */
	private long lastShakenAt = Long.MIN_VALUE / 4;
	private EnergyLevel warnedLevel = EnergyLevel.NORMAL;

	/** Discrete changes since the last sync; gradual energy and resolve drift is handled by {@link #needsSync}. */
	private boolean dirty;
	/**
	 * NaN means nothing has been synced yet; see needsSync.
	 */
	private float syncedEnergy = Float.NaN;
	private float syncedResolve = 1.0F;
	private long syncedAt = Long.MIN_VALUE / 4;

	public RingState() {}

	private RingState(ItemStack ring, boolean active, float energy, float resolve, ItemStack other, String chosen,
			Map<String, Long> readyAt, Map<String, String> picks, float otherEnergy) {
		this.ring = ring;
		// A second ring without a first is dropped on load, and an active flag without a ring
		// loads as inactive.
		this.other = ring.isEmpty() ? ItemStack.EMPTY : other;
		this.power = active && !ring.isEmpty() ? RingPower.ACTIVE : RingPower.INACTIVE;
		// Non-finite saved values fall back to empty energy and full resolve.
		this.energy = Float.isFinite(energy) ? Math.max(0.0F, energy) : 0.0F;
		this.resolve = Float.isFinite(resolve) ? Math.clamp(resolve, 0.0F, 1.0F) : 1.0F;
		this.chosen = chosen;
		this.readyAt.putAll(readyAt);
		this.picks.putAll(picks);
		// A missing or invalid second share splits the charge by the rings' capacities.
		if (this.other.isEmpty()) {
			this.otherEnergy = 0.0F;
		} else if (otherEnergy < 0.0F || !Float.isFinite(otherEnergy)) {
			// Worked example: energy 6, first cap 4, second cap 2. The second ring gets 6 × 2/6 =
			// 2. With both caps zero, the charge is split in half.
			float both = mainCapacity() + otherCapacity();
			this.otherEnergy = both > 0.0F ? this.energy * otherCapacity() / both : this.energy * 0.5F;
		} else {
			// A saved share is never larger than the total charge.
			this.otherEnergy = Math.min(otherEnergy, this.energy);
		}
		RingService.refreshCapacity(this);
		// Shares are clamped after the cap refresh, so loaded data that no longer fits the rings
		// is trimmed.
		clampShares();
	}

	/** Whether the wearer has a ring on. */
	public boolean isWorn() {
		return !ring.isEmpty();
	}

	/** Whether anything differs from a fresh state and needs saving. */
	public boolean hasDataToSave() {
		// Energy and resolve alone are not saved without a worn ring.
		return isWorn() || !chosen.isEmpty() || !readyAt.isEmpty() || !picks.isEmpty();
	}

	public ItemStack ring() {
		return ring;
	}

	/** The second ring — {@link ItemStack#EMPTY} while only one is worn. */
	public ItemStack other() {
		return other;
	}

	/** Whether the wearer has a second ring on. */
	public boolean wearsTwo() {
		return !ring.isEmpty() && !other.isEmpty();
	}

	/** The chosen light, empty when none. */
	public String chosen() {
		return chosen;
	}

	/** The game tick at which {@code ability} is ready again — 0 when there is no entry. */
	public long readyAt(String ability) {
		return readyAt.getOrDefault(ability, 0L);
	}

	/** The picked ability for {@code light}, empty when none. */
	public String pick(String light) {
		return picks.getOrDefault(light, "");
	}

	public RingPower power() {
		return power;
	}

	/** Game tick of the last power change. */
	public long powerChangedAt() {
		return powerChangedAt;
	}

	public int transitionTicks() {
		return transitionTicks;
	}

	/** Transition progress in 0..1; settled states read as finished. */
	public float transitionProgress(long gameTime, float partialTick) {
		// A zero or negative length counts as finished, which also avoids dividing by zero.
		if (!power.isTransition() || transitionTicks <= 0) {
			return 1.0F;
		}
		// Worked example: changed at tick 100, length 20, now 110 with partial 0.5 gives 10.5/20 ≈
		// 0.53.
		return Math.clamp((gameTime - powerChangedAt + partialTick) / (float) transitionTicks, 0.0F, 1.0F);
	}

	/** Whether a running transition has lasted its full length. */
	public boolean transitionFinished(long gameTime) {
		return power.isTransition() && gameTime - powerChangedAt >= transitionTicks;
	}

	// Energy

	public float energy() {
		return energy;
	}

	/** The cap the charge fills toward right now. */
	public float capacity() {
		return capacity;
	}

	/** Energy as a fraction of capacity — 0 when the capacity is not positive. */
	public float energyFraction() {
		return capacity > 0.0F ? Math.clamp(energy / capacity, 0.0F, 1.0F) : 0.0F;
	}

	/** The discrete level of the current charge. */
	public EnergyLevel energyLevel() {
		return EnergyLevel.of(energy, capacity);
	}

	/** How much more charge fits — zero at a full cap. */
	public float missingEnergy() {
		return Math.max(0.0F, capacity - energy);
	}

	/**
	 * The part of the charge held by the given worn ring. Matches by identity first, then by
	 * item and components; anything else counts as the first ring.
	 */
	public float share(ItemStack worn) {
		if (other.isEmpty()) {
			return energy;
		}
		// Identity wins over equality, so two identical stacks still map to their own slots. A
		// stack equal to both rings counts as the first.
		if (worn == other) {
			return otherEnergy;
		}
		if (worn == ring) {
			return energy - otherEnergy;
		}
		if (ItemStack.isSameItemSameComponents(worn, other) && !ItemStack.isSameItemSameComponents(worn, ring)) {
			return otherEnergy;
		}
		return energy - otherEnergy;
	}

	/**
	 * Gives up to {@code amount} of charge to the worn rings {@code fits} accepts — the second
	 * ring first, then the first — each only up to its own capacity. Returns how much was taken.
	 */
	public float chargeRingsOf(Predicate<ItemStack> fits, float amount) {
		// Written as a negated comparison so NaN is rejected along with zero and negative amounts.
		if (!(amount > 0.0F)) {
			return 0.0F;
		}
		float taken = 0.0F;
		// The second ring is filled first. The first ring only gets what is left.
		if (!other.isEmpty() && fits.test(other)) {
			float given = Math.min(amount, Math.max(0.0F, otherCapacity() - otherEnergy));
			otherEnergy += given;
			energy += given;
			taken += given;
			amount -= given;
		}
		if (!ring.isEmpty() && fits.test(ring) && amount > 0.0F) {
			// The first ring's share is energy minus otherEnergy.
			float given = Math.min(amount, Math.max(0.0F, mainCapacity() - (energy - otherEnergy)));
			energy += given;
			taken += given;
		}
		return taken;
	}

	/** Free room across the worn rings the predicate accepts. */
	public float roomFor(Predicate<ItemStack> fits) {
		float room = 0.0F;
		if (!other.isEmpty() && fits.test(other)) {
			room += Math.max(0.0F, otherCapacity() - otherEnergy);
		}
		if (!ring.isEmpty() && fits.test(ring)) {
			room += Math.max(0.0F, mainCapacity() - (energy - otherEnergy));
		}
		return room;
	}

	private float mainCapacity() {
		return ring.isEmpty() ? 0.0F : RingItem.capacity(ring);
	}

	private float otherCapacity() {
		return other.isEmpty() ? 0.0F : RingItem.capacity(other);
	}

	private void clampShares() {
		if (other.isEmpty()) {
			otherEnergy = 0.0F;
			return;
		}
		// Invariants after this: 0 ≤ otherEnergy ≤ min(energy, second cap), and energy ≤
		// otherEnergy + first cap. The capacity field is not consulted here.
		otherEnergy = Math.clamp(otherEnergy, 0.0F, Math.min(energy, otherCapacity()));
		float most = otherEnergy + mainCapacity();
		if (energy > most) {
			energy = most;
		}
	}

	/** The wearer's resolve in 0..1. Synced. */
	public float resolve() {
		return resolve;
	}

	/** Current strain, 0–1. Synced. */
	public float strain() {
		return strain;
	}

	/** Whether the wearer is charging. Synced. */
	public boolean charging() {
		return charging;
	}

	/** When the wearer was last shaken. */
	public long lastShakenAt() {
		return lastShakenAt;
	}

	/** The energy level last warned about. */
	EnergyLevel warnedLevel() {
		return warnedLevel;
	}

	// Slot controls

	/**
	 * Puts {@code newRing} on as the first ring, adding its stored charge, and resets power and
	 * resolve. Returns the ring it replaced, with that ring's share written to it.
	 */
	public ItemStack wear(ItemStack newRing, float storedEnergy, long gameTime) {
		// The replaced ring leaves with its share written to it. Since it is not promoted, the
		// second ring stays in place and energy drops to its share before the new charge is added.
		ItemStack previous = removeFirst(false);
		ring = newRing;
		energy = Math.max(0.0F, energy + Math.max(0.0F, storedEnergy));
		power = RingPower.INACTIVE;
		powerChangedAt = gameTime;
		transitionTicks = 0;
		resolve = 1.0F;
		warnedLevel = EnergyLevel.NORMAL;
		dirty = true;
		return previous;
	}

	/** Takes off the first ring; the second ring, if any, takes its place. */
	public ItemStack takeOff() {
		return removeFirst(true);
	}

	/**
	 * Takes off the second ring: its share leaves {@link #energy} and is written to the item,
	 * and its shoulder bit and the joined state are cleared.
	 */
	public ItemStack takeOffOther() {
		if (other.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack removed = other;
		float share = otherEnergy;
		// The share is written to the item before it is subtracted, so the item keeps what the
		// wearer loses.
		RingItem.setStoredCharge(removed, share);
		energy = Math.max(0.0F, energy - share);
		otherEnergy = 0.0F;
		other = ItemStack.EMPTY;
		shoulders &= ~SECOND_SHOULDER;
		shoulderJoined = false;
		dirty = true;
		return removed;
	}

	/**
	 * Puts {@code newRing} on as the second ring, its stored charge becoming {@link #otherEnergy}.
	 * Returns the ring it replaced. Does not check the first slot: the caller owns that rule.
	 */
	public ItemStack wearOther(ItemStack newRing, float storedEnergy) {
		ItemStack previous = takeOffOther();
		other = newRing;
		// A non-finite stored charge counts as zero.
		float stored = Float.isFinite(storedEnergy) ? Math.max(0.0F, storedEnergy) : 0.0F;
		energy = Math.max(0.0F, energy + stored);
		otherEnergy = stored;
		dirty = true;
		return previous;
	}

	/**
	 * Empties the first slot; with {@code promote}, the second ring moves into it. Returns the
	 * ring that left, its share written as item data.
	 */
	private ItemStack removeFirst(boolean promote) {
		if (ring.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack removed = ring;
		float share = energy - otherEnergy;
		RingItem.setStoredCharge(removed, share);
		energy = Math.max(0.0F, energy - share);
		// Promoting zeroes otherEnergy, so the whole remaining charge becomes the promoted ring's.
		// Without promotion, the charge left equals the second ring's share.
		ring = promote ? other : ItemStack.EMPTY;
		if (promote) {
			other = ItemStack.EMPTY;
			otherEnergy = 0.0F;
		}
		power = RingPower.INACTIVE;
		// With no ring left, no charge remains.
		if (ring.isEmpty() && other.isEmpty()) {
			energy = 0.0F;
			otherEnergy = 0.0F;
		}
		// Taking off the first ring resets all flight, charging and shoulder state, even when the
		// second ring is promoted.
		charging = false;
		strain = 0.0F;
		flying = false;
		cruising = false;
		gear = 0;
		tow = 1.0F;
		suited = false;
		shoulders = 0;
		shoulderJoined = false;
		dirty = true;
		return removed;
	}

	// Choices

	public void setChosen(String light) {
		if (!chosen.equals(light)) {
			chosen = light;
			dirty = true;
		}
	}

	/** Records the picked ability for {@code light}. */
	public void setPick(String light, String ability) {
		// put returns the previous pick, or null when there was none. Either a null or a different
		// previous pick marks dirty.
		if (!ability.equals(picks.put(light, ability))) {
			dirty = true;
		}
	}

	/** Sets when the ability is ready again, dropping entries that are already ready. */
	public void setReadyAt(String ability, long readyTick, long gameTime) {
		// Expired entries are pruned on each write, so the map only grows with cooldowns that are
		// still running. The new entry is stored even if it is already due.
		readyAt.values().removeIf(ready -> ready <= gameTime);
		readyAt.put(ability, readyTick);
		dirty = true;
	}

	// Server transitions

	public void setPower(RingPower power, long gameTime, int transitionTicks) {
		// Repeating the same power and length is a no-op, so a running transition is not restarted
		// and powerChangedAt keeps its tick.
		if (this.power == power && this.transitionTicks == transitionTicks) {
			return;
		}
		this.power = power;
		powerChangedAt = gameTime;
		// A negative length is stored as zero, which reads as finished at once.
		this.transitionTicks = Math.max(0, transitionTicks);
		dirty = true;
	}

	public void setEnergy(float value) {
		float target = Math.clamp(Float.isFinite(value) ? value : 0.0F, 0.0F, Math.max(capacity, 0.0F));
		// The second ring's share is moved before energy changes, because both branches read the
		// old energy.
		if (!other.isEmpty() && target != energy) {
			if (target < energy) {
				// A drain scales the second ring's share proportionally.
				otherEnergy = energy > 0.0F ? otherEnergy * target / energy : 0.0F;
			} else {
				// A charge goes to the second ring in proportion to its part of the free room.
				float room = Math.max(0.0F, capacity - energy);
				float otherRoom = Math.max(0.0F, otherCapacity() - otherEnergy);
				// Worked example: cap 10, energy 4, second ring cap 5 holding 1. The free room is
				// 6 and the second ring's room is 4. Charging to 7 adds 3 × 4/6 = 2, so the second
				// ring ends at 3.
				otherEnergy += room > 0.0F ? (target - energy) * Math.min(1.0F, otherRoom / room) : 0.0F;
			}
		}
		// No dirty flag here: energy drift reaches clients through needsSync.
		energy = target;
		clampShares();
	}

	public void addEnergy(float amount) {
		setEnergy(energy + amount);
	}

	/** Writes each worn ring's share to its stored charge when the shown charge differs. */
	public void syncStoredCharge() {
		syncStoredCharge(ring, share(ring));
		syncStoredCharge(other, share(other));
	}

	private static void syncStoredCharge(ItemStack ring, float share) {
		// Writes only when the displayed charge would change, so small drift does not rewrite the
		// item every tick.
		if (!ring.isEmpty() && !RingItem.showsSameCharge(RingItem.storedCharge(ring), share, RingItem.capacity(ring))) {
			RingItem.setStoredCharge(ring, share);
		}
	}

	public void setCapacity(float capacity) {
		if (this.capacity != capacity) {
			this.capacity = capacity;
			// Lowering the cap trims the charge to it.
			energy = Math.min(energy, capacity);
			clampShares();
			dirty = true;
		}
	}

	public void setResolve(float value) {
		float clamped = Math.clamp(value, 0.0F, 1.0F);
		// Only reaching full resolve marks dirty, so the client sees an exact 1. Smaller changes
		// ship through needsSync's resolve step.
		if (clamped == 1.0F && resolve != 1.0F) {
			dirty = true;
		}
		resolve = clamped;
	}

	/** Lowers resolve by {@code amount}, records the time and marks the state for sync. */
	public void shake(float amount, long gameTime) {
		resolve = Math.clamp(resolve - amount, 0.0F, 1.0F);
		lastShakenAt = gameTime;
		dirty = true;
	}

	public void setStrain(float strain) {
		// A change within 0.01 is neither stored nor synced. Slow drift is still compared with the
		// last stored value, so it lands once it adds up.
		if (Math.abs(this.strain - strain) > 0.01F) {
			this.strain = strain;
			dirty = true;
		}
	}

	public boolean flying() {
		return flying;
	}

	public void setFlying(boolean flying) {
		if (this.flying != flying) {
			this.flying = flying;
			dirty = true;
		}
	}

	public boolean cruising() {
		return cruising;
	}

	public void setCruising(boolean cruising) {
		if (this.cruising != cruising) {
			this.cruising = cruising;
			dirty = true;
		}
	}

	public int gear() {
		return gear;
	}

	public void setGear(int gear) {
		if (this.gear != gear) {
			this.gear = gear;
			dirty = true;
		}
	}

	/** The tow factor, 0–1. */
	public float tow() {
		return tow;
	}

	public void setTow(float tow) {
		float clamped = Float.isFinite(tow) ? Math.clamp(tow, 0.0F, 1.0F) : 1.0F;
		// Steps under 0.02 are ignored, except a return to exactly 1, which always lands.
		if (Math.abs(clamped - this.tow) >= 0.02F || clamped == 1.0F && this.tow != 1.0F) {
			this.tow = clamped;
			dirty = true;
		}
	}

	public boolean suited() {
		return suited;
	}

	/** When the suit last came on or off. */
	public long suitChangedAt() {
		return suitChangedAt;
	}

	public void setSuited(boolean suited, long gameTime) {
		if (this.suited != suited) {
			this.suited = suited;
			suitChangedAt = gameTime;
			dirty = true;
		}
	}

	/** The shoulder bit of a ring's side — side 0 is the first ring's. */
	public static int shoulderBit(int side) {
		// Any side other than 0 maps to the second ring's bit.
		return side == 0 ? FIRST_SHOULDER : SECOND_SHOULDER;
	}

	public int shoulders() {
		return shoulders;
	}

	public boolean shoulder(int side) {
		return (shoulders & shoulderBit(side)) != 0;
	}

	public long shoulderSince() {
		return shoulderSince;
	}

	/** When the shoulders last fired. */
	public long shoulderFires() {
		return shoulderFires;
	}

	/** Whether both shoulders are joined. */
	public boolean shoulderJoined() {
		return shoulderJoined;
	}

	public void setShoulders(int bits, long since, long fires) {
		// Bits outside the two shoulder bits are dropped.
		int kept = bits & BOTH_SHOULDERS;
		if (shoulders == kept && shoulderSince == since && shoulderFires == fires) {
			return;
		}
		shoulders = kept;
		shoulderSince = since;
		shoulderFires = fires;
		// Joined cannot outlive either shoulder being released.
		if (kept != BOTH_SHOULDERS) {
			shoulderJoined = false;
		}
		dirty = true;
	}

	/** Joins or separates the shoulders — joining needs both shoulders set. */
	public void setShoulderJoined(boolean joined) {
		boolean kept = joined && shoulders == BOTH_SHOULDERS;
		if (shoulderJoined != kept) {
			shoulderJoined = kept;
			dirty = true;
		}
	}

	/** Sets whether the wearer is charging; turning it off also clears the hold deadline. */
	public void setCharging(boolean charging) {
		if (this.charging != charging) {
			this.charging = charging;
			dirty = true;
		}
		// The deadline is reset even when charging was already off, so a later keepCharging starts
		// fresh.
		if (!charging) {
			chargingUntil = Long.MIN_VALUE / 4;
		}
	}

	/** Keeps charging on for a few more ticks; it expires unless renewed. */
	public void keepCharging(long gameTime) {
		// Renewed at tick t, charging stays on through t + 3 and expireCharging turns it off at t
		// + 4.
		chargingUntil = gameTime + 3L;
		setCharging(true);
	}

	/** Turns charging off once it has not been renewed in time. */
	void expireCharging(long gameTime) {
		if (charging && gameTime > chargingUntil) {
			setCharging(false);
		}
	}

	void setWarnedLevel(EnergyLevel level) {
		warnedLevel = level;
	}

	// Sync

	/**
	 * Discrete changes always ship. Otherwise, at most every couple of ticks, a resolve change
	 * of at least {@link #RESOLVE_SYNC_STEP} ships, as does an energy drift of at least 0.25% of
	 * the cap; any smaller drift is flushed after 2 s.
	 */
	public boolean needsSync(long gameTime) {
		if (dirty) {
			return true;
		}
		// NaN marks a state that has never been synced, so the first check always ships.
		if (Float.isNaN(syncedEnergy)) {
			return true; // nothing synced yet
		}
		long since = gameTime - syncedAt;
		// Only non-dirty drift waits for this interval; dirty changes ship immediately.
		if (since < ENERGY_SYNC_INTERVAL) {
			return false;
		}
		if (Math.abs(resolve - syncedResolve) >= RESOLVE_SYNC_STEP) {
			return true;
		}
		float delta = Math.abs(energy - syncedEnergy);
		if (delta == 0.0F) {
			return false;
		}
		// Worked example: at cap 100 the step is 0.25. A drift of 0.1 waits until 40 ticks have
		// passed since the last sync.
		return delta >= ENERGY_SYNC_STEP * capacity || since >= ENERGY_SYNC_FLUSH;
	}

	public void markSynced(long gameTime) {
		dirty = false;
		syncedEnergy = energy;
		syncedResolve = resolve;
		syncedAt = gameTime;
	}

	/**
	 * Hand-written network form of the state, including the fields the codec does not save.
	 * A field added to the state must be mirrored in both {@code write} and {@code read}.
	 */
	public static final class SyncHandler implements AttachmentSyncHandler<RingState> {
		@Override
		public void write(RegistryFriendlyByteBuf buf, RingState state, boolean initialSync) {
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, state.ring);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, state.other);
			// The ordinal travels as a byte, so the order of RingPower constants is part of the
			// network format.
			buf.writeByte(state.power.ordinal());
			buf.writeVarLong(state.powerChangedAt);
			buf.writeVarInt(state.transitionTicks);
			buf.writeFloat(state.energy);
			buf.writeFloat(state.otherEnergy);
			buf.writeFloat(state.capacity);
			buf.writeFloat(state.resolve);
			buf.writeFloat(state.strain);
			buf.writeBoolean(state.charging);
			buf.writeBoolean(state.flying);
			buf.writeBoolean(state.cruising);
			buf.writeVarInt(state.gear);
			buf.writeFloat(state.tow);
			buf.writeBoolean(state.suited);
			buf.writeVarLong(state.suitChangedAt);
			buf.writeUtf(state.chosen);
			buf.writeVarInt(state.readyAt.size());
			state.readyAt.forEach((ability, readyTick) -> {
				buf.writeUtf(ability);
				buf.writeVarLong(readyTick);
			});
			buf.writeVarInt(state.picks.size());
			state.picks.forEach((light, quality) -> {
				buf.writeUtf(light);
				buf.writeUtf(quality);
			});
			buf.writeByte(state.shoulders);
			buf.writeVarLong(state.shoulderSince);
			buf.writeVarLong(state.shoulderFires);
			buf.writeBoolean(state.shoulderJoined);
		}

		@Override
		public RingState read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable RingState previous) {
			// Decodes into the previous instance when there is one.
			RingState state = previous != null ? previous : new RingState();
			state.ring = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			state.other = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			state.power = RingPower.byOrdinal(buf.readByte());
			state.powerChangedAt = buf.readVarLong();
			state.transitionTicks = buf.readVarInt();
			state.energy = buf.readFloat();
			state.otherEnergy = buf.readFloat();
			state.capacity = buf.readFloat();
			state.resolve = buf.readFloat();
			state.strain = buf.readFloat();
			state.charging = buf.readBoolean();
			state.flying = buf.readBoolean();
			state.cruising = buf.readBoolean();
			state.gear = buf.readVarInt();
			state.tow = buf.readFloat();
			state.suited = buf.readBoolean();
			state.suitChangedAt = buf.readVarLong();
			state.chosen = buf.readUtf();
			state.readyAt.clear();
			for (int i = buf.readVarInt(); i > 0; i--) {
				state.readyAt.put(buf.readUtf(), buf.readVarLong());
			}
			state.picks.clear();
			for (int i = buf.readVarInt(); i > 0; i--) {
				state.picks.put(buf.readUtf(), buf.readUtf());
			}
			// The same masks and the joined rule as the setters are applied to received data.
			state.shoulders = buf.readByte() & BOTH_SHOULDERS;
			state.shoulderSince = buf.readVarLong();
			state.shoulderFires = buf.readVarLong();
			state.shoulderJoined = buf.readBoolean() && state.shoulders == BOTH_SHOULDERS;
			return state;
		}
	}
}
