package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * The flight itself: how a wearer takes off, what it costs, and
 * how his flying is kept honest.
 */
public final class RingFlight {

    /**
     * Energy a flying ring spends every second of plain flight.
     */
    public static final float DRAIN_PER_SECOND = 1.2f;

    /**
     * Energy spent per block covered.
     */
    public static final float DRAIN_PER_BLOCK = 0.04f;

    /**
     * Energy below which a ring will not put its wearer in the air.
     */
    public static final float MINIMUM_ENERGY = 2f;

    /**
     * Energy a barrel roll costs, before the wearer's willpower scales it.
     */
    public static final float ROLL_COST = 0.5f;

    /**
     * Ticks a ring must rest between barrel rolls.
     */
    public static final int ROLL_COOLDOWN = 8;

    /**
     * The least movement a trusted wearer earns each tick.
     */
    public static final double ALLOWANCE_PER_TICK = 5.0;

    /**
     * The least movement that can be hoarded.
     */
    public static final double MAX_ALLOWANCE = 100.0;

    /**
     * The least single move that is believed.
     */
    public static final double MAX_STEP = 10.0;

    /** The highest gear each wearer has shifted into. */
    private static final Map<UUID, Integer> TOP = new HashMap<>();

    /**
     * Ask this ring for another gear.
     */
    public static void shift(ServerPlayer player, int gear) {
        // Refused unless he is flying and still able to fly, and a gear outside 0 to the top gear
        // is ignored rather than clamped.
        RingState state = RingService.worn(player);
        if (state == null || !state.flying() || !canFly(player, state)) return;
        if (gear < 0 || gear > FlightLimits.topGear()) return;
        state.setGear(gear);
        // The highest gear is only ever raised here; it is lowered only by removal in tick or
        // forget, and it widens the movement allowance and step limit.
        TOP.merge(player.getUUID(), gear, Math::max);
    }

    /** The speed of the highest gear this wearer has used. */
    static double topSpeed(ServerPlayer player) {
        // With no gear recorded, gear 0's speed is used.
        return FlightLimits.gear(TOP.getOrDefault(player.getUUID(), 0));
    }

    /**
     * Movement earned per tick, scaled to the wearer's top speed.
     */
    public static double allowancePerTick(ServerPlayer player) {
        // Example: a top speed of 4 earns 4 * 1.25 + 1 = 6 a tick; below a speed of 3.2 the floor
        // of 5 applies.
        return Math.max(ALLOWANCE_PER_TICK, topSpeed(player) * 1.25 + 1.0);
    }

    /** The longest single move believed, scaled to the wearer's top speed. */
    public static double maxStep(ServerPlayer player) {
        // Example: a top speed of 4 gives 4 * 1.5 + 2 = 8, so the floor of 10 holds; only speeds
        // above about 5.33 raise it.
        return Math.max(MAX_STEP, topSpeed(player) * 1.5 + 2.0);
    }

    private static final ResourceLocation LIFT = CreateLanterns.id("ring_flight");

    /**
     * How long after his last flying tick an airborne wearer's movement is still trusted.
     */
    public static final int TRUST_AFTER_FLIGHT_TICKS = 200;

    private RingFlight() {
    }

    /**
     * The wearer asks his ring to take off or to stop flying.
     */
    public static void toggle(ServerPlayer player) {
        RingState state = RingService.worn(player);
        if (state == null) return;
        if (state.flying()) stop(player, state); else start(player, state);
    }

    /**
     * Is this player being carried by a ring, right now?
     */
    public static boolean carries(Player player) {
        // Takes any Player and reads the attachment without creating it, so a player with none is
        // simply not carried.
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn() && state.flying();
    }

    /**
     * Does a ring carry this player through water as it carries him
     * through air?
     * Not through lava.
     */
    public static boolean fliesThroughWater(Player player) {
        return carries(player) && !player.isInLava();
    }

    /**
     * Can this player be lifted off the ground by his ring, now?
     */
    public static boolean canFly(ServerPlayer player, RingState state) {
        // Energy is not part of this; start and leapOff check it themselves, and tick ends a
        // flight only when this fails.
        return state.power().isOn()
                && !player.isPassenger()
                && !player.isSpectator()
                && player.isAlive()
                // not while gliding on elytra
                && !player.isFallFlying()
                // held, he is not his own to take anywhere
                && !HeldEntities.isHeld(player)
                // not while riding another ring
                && RingRide.riding(player) == null
                && GLConfig.SERVER.flight().enabled()
                && GLConfig.SERVER.world().flightWorks(player.level().dimension());
    }

    /**
     * Leap off the ring he rides and take flight on his own.
     */
    public static void leapOff(ServerPlayer player) {
        RingState state = RingService.worn(player);
        // Only for a wearer riding another ring and not already flying.
        if (state == null || state.flying() || RingRide.riding(player) == null) return;
        // the conditions are checked before letting go, so a ring that
        // cannot fly never drops its rider
        if (!(state.power().isOn()
                && !(state.energy() < MINIMUM_ENERGY)
                && !player.isPassenger()
                && !player.isSpectator()
                && player.isAlive()
                && !player.isFallFlying()
                && !HeldEntities.isHeld(player)
                && GLConfig.SERVER.flight().enabled()
                && GLConfig.SERVER.world().flightWorks(player.level().dimension()))) {
            return;
        }
        // If the ride will not let go, he stays on it and nothing changes.
        if (!RingRide.letGo(player)) return;
        start(player, state);
    }

    static void start(ServerPlayer player, RingState state) {
        // a ring that will not wake does not fly
        if (!player.isPassenger() && !player.isSpectator() && player.isAlive()
                && !RingService.wake(player)) {
            return;
        }
        // Checked after waking, so a ring that woke can still be refused here.
        if (!canFly(player, state)) return;
        if (state.energy() < MINIMUM_ENERGY) return;
        state.setFlying(true);
        // Every flight starts in gear 0.
        state.setGear(0);
        lift(player, true);
        var abilities = player.getAbilities();
        // Vanilla flying is switched off and the change sent to the client.
        if (abilities.flying) {
            abilities.flying = false;
            player.onUpdateAbilities();
        }
        HeldEntities.caught(player);
        RingService.sync(player, state);
        RingService.sendEvent(player, RingEventType.TAKE_FLIGHT);
        CorpsSounds.powerOn(player);
    }

    /**
     * A no-op when not flying; the last-flight record is kept, so trust lasts out its window while
     * he stays airborne.
     */
    public static void stop(ServerPlayer player, RingState state) {
        if (!state.flying()) return;
        state.setFlying(false);
        state.setCruising(false);
        state.setGear(0);
        state.setTow(1f);
        lift(player, false);
        OWED.remove(player.getUUID());
        RingService.sync(player, state);
    }

    /**
     * Grant or withdraw the ability to fly through a transient
     * modifier on the creative flight attribute.
     */
    private static void lift(ServerPlayer player, boolean on) {
        // Without the attribute nothing is granted or withdrawn.
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight == null) return;
        if (on) {
            // Keyed by LIFT, so repeated calls replace the modifier instead of stacking; being
            // transient, it is not saved with the player.
            flight.addOrUpdateTransientModifier(
                    new AttributeModifier(LIFT, 1.0, AttributeModifier.Operation.ADD_VALUE));
            return;
        }
        flight.removeModifier(LIFT);
        var abilities = player.getAbilities();
        // Vanilla flying is only cut when nothing else still lets him fly.
        if (abilities.flying && !player.mayFly()) {
            abilities.flying = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * Taking the ring off must take the flight with it.
     */
    static void taken(ServerPlayer player) {
        RingState state = RingService.worn(player);
        if (state != null) stop(player, state);
        // Clears the trust window and the allowance, so a removed ring leaves no trust behind; the
        // top gear and roll time stay.
        LAST_FLIGHT_TIMES.remove(player.getUUID());
        MOVE_ALLOWANCES.remove(player.getUUID());
        MOTION.remove(player.getUUID());
        OWED.remove(player.getUUID());
    }

    /**
     * The last tick each wearer was known to be flying.
     */
    private static final Map<UUID, Long> LAST_FLIGHT_TIMES = new HashMap<>();

    /**
     * Should we believe whatever this player's client says of his position?
     * Yes while he flies, and for a while after his flight while he is
     * still off the ground.
     */
    public static boolean trustsMovement(ServerPlayer player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // held, he is not the driver
        if (!player.isAlive() || HeldEntities.isHeld(player)) return false;
        // A worn, flying ring is trusted outright; otherwise the last-flight record decides.
        if (state != null && state.isWorn() && state.flying()) return true;
        Long flew = LAST_FLIGHT_TIMES.get(player.getUUID());
        // Example: last flew at tick 1000, trusted up to tick 1200 while off the ground.
        return flew != null
                && !player.onGround()
                && player.level().getGameTime() - flew <= TRUST_AFTER_FLIGHT_TICKS
                // a recorded time ahead of the clock is not trusted
                && player.level().getGameTime() >= flew;
    }

    /**
     * Movement each wearer may still spend, and the tick it was last topped up.
     */
    private static final Map<UUID, double[]> MOVE_ALLOWANCES = new HashMap<>();

    /**
     * May he be moved across this much distance, now?
     * A single move is capped by the step limit, and all movement
     * is metered by an allowance earned per tick.
     */
    public static boolean allowsMove(ServerPlayer player, double distance) {
        if (!trustsMovement(player)) return false;
        // Written as a negated test so a NaN distance is refused too.
        if (!(distance <= maxStep(player))) return false;
        double perTick = allowancePerTick(player);
        // Example: 6 earned a tick gives a cap of max(100, 120) = 120; at the floor of 5 the cap
        // is 100.
        double most = Math.max(MAX_ALLOWANCE, perTick * 20.0);
        long now = player.server.getTickCount();
        // A new wearer starts with a full allowance.
        double[] allowance = MOVE_ALLOWANCES.computeIfAbsent(player.getUUID(), uuid -> new double[]{ most, now });
        // earned for the ticks elapsed since it was last asked, up to the cap
        allowance[0] = Math.min(most, allowance[0] + Math.max(0L, now - (long) allowance[1]) * perTick);
        allowance[1] = now;
        // A refused move spends nothing.
        if (distance <= allowance[0]) {
            allowance[0] -= distance;
            return true;
        }
        return false;
    }

    /** The last tick each wearer rolled, for the gap between them. */
    private static final Map<UUID, Long> LAST_ROLL_TIMES = new HashMap<>();

    /**
     * A barrel roll, asked for by the client.
     */
    public static void roll(ServerPlayer player, boolean left) {
        RingState state = RingService.worn(player);
        if (state == null || !state.flying() || !canFly(player, state)) return;
        if (!GLConfig.SERVER.flight().barrelRolls()) return;
        long now = player.level().getGameTime();
        Long last = LAST_ROLL_TIMES.get(player.getUUID());
        // Example: rolled at tick 100, the next roll is allowed at 108; a recorded time ahead of
        // the clock does not block.
        if (last != null && now - last < ROLL_COOLDOWN && now >= last) return;
        // The cost is scaled by the wearer's willpower efficiency.
        float cost = ROLL_COST * Willpower.efficiency(RingService.profile(player).willpower());
        if (state.energy() < cost) return;
        // The time is recorded only for a paid roll, so a refused roll does not restart the
        // cooldown.
        LAST_ROLL_TIMES.put(player.getUUID(), now);
        state.addEnergy(-cost);
        RingService.sendEvent(player,
                left ? RingEventType.BARREL_ROLL_LEFT : RingEventType.BARREL_ROLL_RIGHT);
    }

    /**
     * Forget what flight and movement remember of one wearer.
     */
    public static void forget(ServerPlayer player) {
        // Unlike taken, this also forgets the roll time and the top gear.
        LAST_ROLL_TIMES.remove(player.getUUID());
        LAST_FLIGHT_TIMES.remove(player.getUUID());
        MOVE_ALLOWANCES.remove(player.getUUID());
        TOP.remove(player.getUUID());
        MOTION.remove(player.getUUID());
        OWED.remove(player.getUUID());
        SpaceFlight.forget(player);
    }

    /**
     * Flight upkeep for a wearer, once a tick.
     */
    static void tick(ServerPlayer player, RingState state) {
        if (!state.flying()) {
            // the top gear is forgotten once his movement is no longer trusted
            state.setCruising(false);
            if (TOP.containsKey(player.getUUID()) && !trustsMovement(player)) TOP.remove(player.getUUID());
            return;
        }
        // Losing any flight condition mid-flight ends the flight.
        if (!canFly(player, state)) {
            stop(player, state);
            return;
        }
        // Reset every flying tick, so a fall after flight counts only from where the flight ended.
        player.fallDistance = 0f;
        // Level game time, as trustsMovement compares against it; allowance and motion use the
        // server tick count instead.
        LAST_FLIGHT_TIMES.put(player.getUUID(), player.level().getGameTime());
        FlightImpact.observe(player);
        state.setTow((float) FlightLimits.towSpeedFactor(RingGrip.towLoad(player)));
        float will = RingService.profile(player).willpower();
        // asked first so the motion record is updated every tick
        boolean changing = changes(player) || SpaceFlight.changing(player);
        boolean weightless = FlightLimits.weightless(player.level(), player.getY());
        // flown is per tick; times 20 gives per second, e.g. 0.5 blocks charged is a speed of 10.
        double speed = weightless ? 0.0 : flown(player) * 20.0;
        // With no weight, distance owed is dropped, not charged later.
        if (weightless) OWED.remove(player.getUUID());
        // floating steadily where there is no weight costs nothing
        if (changing || !weightless) {
            // The drain is per second, so a twentieth is taken each tick.
            state.addEnergy(-FlightLimits.drain(speed) / 20f * Willpower.efficiency(will) * RingPotency.drain(player));
        }
        SpaceFlight.tick(player);
        state.setCruising(SpaceFlight.cruising(player));
    }

    /**
     * The energy warning for a wearer; a flying wearer is warned by the
     * drain of his current gear.
     */
    public static EnergyLevel warning(ServerPlayer player, RingState state) {
        // A wearer not flying, or weightless, is warned by his stored energy alone.
        if (!state.flying() || FlightLimits.weightless(player.level(), player.getY())) {
            return state.energyLevel();
        }
        // Uses the current gear's speed rather than measured motion, so the warning follows the
        // chosen gear.
        float perSecond =
                FlightLimits.drain(FlightLimits.gear(state.gear()) * 20.0)
                        * Willpower.efficiency(RingService.profile(player).willpower())
                        * RingPotency.drain(player);
        return EnergyLevel.of(state.energy(), state.capacity(), perSecond);
    }

    /**
     * Distance flown but not yet charged for, carried over to later ticks.
     */
    private static final Map<UUID, Double> OWED = new HashMap<>();

    /**
     * The distance to charge for this tick: at most the top speed,
     * with the rest carried over, up to twenty ticks' worth.
     */
    static double flown(ServerPlayer player) {
        double most = GLConfig.SERVER.flight().topSpeed();
        // Example: top speed 2, owing 1 and moving 5 this tick gives 6: 2 charged, 4 carried; the
        // carry is capped at 40.
        double owed = OWED.getOrDefault(player.getUUID(), 0.0) + seen(player).length();
        double paid = Math.min(owed, most);
        double left = Math.min(owed - paid, most * 20.0);
        if (left > 0.0) OWED.put(player.getUUID(), left); else OWED.remove(player.getUUID());
        return paid;
    }

    /** The wearer's last measured motion per tick, or zero if there is none. */
    static Vec3 seen(ServerPlayer player) {
        double[] seen = MOTION.get(player.getUUID());
        // Motion is NaN when there was nothing comparable last tick or the jump was taken as a
        // teleport.
        return seen == null || Double.isNaN(seen[3]) ? Vec3.ZERO : new Vec3(seen[3], seen[4], seen[5]);
    }

    /** Per wearer: last position, motion, tick, and whether the motion changed. */
    private static final Map<java.util.UUID, double[]> MOTION = new HashMap<>();

    /**
     * How little a tick's change in motion may amount to and still be
     * called steady.
     */
    public static final double STEADY = 0.001;

    /** Has the wearer's motion changed since the last tick? */
    private static boolean changes(ServerPlayer player) {
        long now = player.server.getTickCount();
        double[] seen = MOTION.get(player.getUUID());
        Vec3 at = player.position();
        // with nothing to compare against, it counts as changing
        boolean changed = true;
        double dx = Double.NaN, dy = Double.NaN, dz = Double.NaN;
        // Only consecutive ticks are compared; after a gap the motion is unknown and counts as
        // changing.
        if (seen != null && now - (long) seen[6] == 1) {
            dx = at.x - seen[0]; dy = at.y - seen[1]; dz = at.z - seen[2];
            // a jump this large is a teleport, not motion
            if (dx * dx + dy * dy + dz * dz > Mth.square(150.0)) {
                dx = dy = dz = Double.NaN;
            } else if (!Double.isNaN(seen[3])) {
                // A squared difference of 1.0E-6 is 0.001 blocks a tick, the same as STEADY.
                changed = Mth.square(dx - seen[3]) + Mth.square(dy - seen[4]) + Mth.square(dz - seen[5]) > 1.0E-6;
            }
        } else if (seen != null && now == (long) seen[6]) {
            // asked again within the same tick: same answer
            return seen[7] > 0.0;
        }
        // Layout: position x, y, z, motion x, y, z, tick, and 1 or 0 for changed.
        MOTION.put(player.getUUID(), new double[]{ at.x, at.y, at.z, dx, dy, dz, now, changed ? 1.0 : 0.0 });
        return changed;
    }

    /**
     * Bring the wearer down: clear his flight state and take away the lift.
     */
    public static void land(ServerPlayer player) {
        // Only a dead wearer loses the trust window; a living one keeps it.
        if (!player.isAlive()) {
            LAST_FLIGHT_TIMES.remove(player.getUUID());
        }
        OWED.remove(player.getUUID());
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state != null && state.flying()) {
            state.setFlying(false);
            state.setCruising(false);
            state.setGear(0);
            state.setTow(1f);
            RingService.sync(player, state);
        }
        // The lift is withdrawn even if he was not flying.
        lift(player, false);
    }
}
