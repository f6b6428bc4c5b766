/*
 * Runs construct riding on the server: a player takes a physics body they own as a ride, steers it
 * with key input, and lets it settle to the ground, while each physics step drives the body
 * through a free constraint whose motors pull it towards a moving target point and heading. All
 * rides live in one static map keyed by body id. Player ticks validate rides and charge ring
 * energy, the server tick drops rides whose bearer, ring or body is gone, and the pre-physics
 * event rebuilds each body's joint. State set in the player tick (aboard, ceiling, blocked, intent
 * timeout, settling counter, ground scan) is read by the next physics step. A ride goes from
 * RIDDEN to SETTLING and then to removal, or to FADING when its body dissolves; removals other
 * than clear go through end, which drops the joint and wakes the body, and are usually followed by
 * a grip broadcast for the affected dimension.
 */
package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Registered on the mod's event bus so onServerTick and onPhysicsStep receive events; all ride
 * state is static.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class RingRide {

    private RingRide() {
    }

    /**
     * RIDDEN takes steering input and costs upkeep; SETTLING brakes, descends to the scanned
     * ground and ends on landing or timeout; FADING sets no target and ends a few ticks after the
     * body stops dissolving.
     */
    public enum Mode {
        RIDDEN,
        SETTLING,
        FADING
    }

    /**
     * Mutable per-body ride record, written both by the player tick and by the physics step of the
     * body's level.
     */
    private static final class Ride {
        Ride(UUID bearer, UUID body, ResourceKey<Level> dimension, Vector3d feet, int light) {
            this.bearer = bearer;
            this.body = body;
            this.dimension = dimension;
            this.feet = feet;
            this.light = light;
        }

        final UUID bearer;
        /**
         * Reassigned when carried copies the body into another level, and the map key follows it.
         */
        UUID body;
        ResourceKey<Level> dimension;
        /**
         * Rider's feet in the body's local frame, sent to clients in entries and shifted by the
         * copy offset when carried.
         */
        final Vector3d feet;
        /**
         * Value from RingGrip.light, refreshed on retake and used for client entries and impact
         * bursts.
         */
        int light;

        Mode mode = Mode.RIDDEN;

        /**
         * Clamped key axes in -1..1: x feeds heading steering, y and z go to wishDirection; zeroed
         * after INTENT_TIMEOUT ticks without a steer call.
         */
        final Vector3d intent = new Vector3d();
        boolean sprint;
        /**
         * Gear index that shift accepts only within 0..RideMotion.topGear().
         */
        int gear;
        /**
         * Game time of the last steer, compared against INTENT_TIMEOUT.
         */
        long steeredAt;

        /**
         * Requested heading in radians, moved by turn and by steering, and snapped back to aim
         * whenever the ride settles, fades or is retaken.
         */
        double goal;

        /**
         * Heading actually applied to the joint; each RIDDEN step slews it towards goal and
         * leashes it to the body's measured heading.
         */
        double aim;

        /**
         * Target point for the linear motors, seeded from the body's centre on the first physics
         * step and cleared after a carry so it is reseeded in the new level.
         */
        @Nullable
        Vector3d mark;

        /**
         * Commanded velocity in blocks per second that advances the mark, unlike moving, which is
         * measured.
         */
        final Vector3d velocity = new Vector3d();
        /**
         * Tilt built by bank from velocity changes; together with roll and aim it forms the joint
         * orientation.
         */
        final Vector3d lean = new Vector3d();
        double roll;
        /**
         * Hover weight from RideMotion.hover while RIDDEN, forced to 0 otherwise, which switches
         * the bob off.
         */
        double hover;
        /**
         * Bob offset last added to mark.y, kept so only the difference is applied on the next
         * step.
         */
        double bob;
        /**
         * Constraint for the current physics step; removed and replaced every step, and removed by
         * end.
         */
        @Nullable
        PhysicsConstraintHandle joint;

        /**
         * Consecutive player ticks spent off the deck while RIDDEN; above OFF_DECK_GRACE_TICKS the
         * ride settles.
         */
        int off;
        boolean aboard = true;
        /**
         * ceiling and blocked are computed in the player tick and consumed by the next physics
         * step.
         */
        boolean ceiling;
        boolean blocked;

        /**
         * Player ticks spent in SETTLING; drives the brake and both timeouts.
         */
        int settling;
        /**
         * Ticks since the body last reported dissolving while FADING.
         */
        int fading;
        final RideMotion.Landing landing = new RideMotion.Landing();
        boolean landed;
        /**
         * Top of the highest ground under the body, NaN until ground runs and after any reset; the
         * physics step descends only once it is a number.
         */
        double ground = Double.NaN;
        /**
         * Vertical distance from the body's centre down to its underside, so ground + drop is
         * where the centre rests once landed.
         */
        double drop;

        /**
         * Centre position from the previous player tick; null on the first tick and after a carry,
         * which makes the measured velocity zero for that tick.
         */
        @Nullable
        Vector3d last;

        /**
         * Measured velocity per second and its length, refreshed each player tick.
         */
        final Vector3d moving = new Vector3d();
        double speed;

        /**
         * Half of Long.MIN_VALUE keeps now - stopped from overflowing while still passing the
         * hard-stop cooldown on the first impact.
         */
        long stopped = Long.MIN_VALUE / 2;
    }

    /**
     * Rides keyed by body id; a player may be bearer of several entries, so every lookup by player
     * scans the values.
     */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();

    /**
     * Largest allowed mass as a multiple of the player's lift force.
     */
    public static final double MAX_LOAD = 2.0;

    /**
     * Player ticks the rider may be off the deck before the ride starts settling.
     */
    public static final int OFF_DECK_GRACE_TICKS = 10;

    /**
     * Ticks without a steer call after which intent and sprint are cleared, 1.5 seconds at 20
     * ticks per second.
     */
    public static final int INTENT_TIMEOUT = 30;

    /**
     * Settling ticks after which the body descends even if it still moves sideways.
     */
    public static final int BRAKE_TICKS = 40;

    /**
     * Settling ticks after which a nearly still body is released; a hard cap of 4800 ticks applies
     * regardless of speed.
     */
    public static final int MAX_SETTLE_TICKS = 1200;

    /**
     * Speed in blocks per second below which the body counts as still.
     */
    static final double STILL = 0.5;

    /**
     * Ticks a FADING ride waits after dissolving stops before it ends.
     */
    public static final int FADE_GRACE_TICKS = 3;

    /**
     * Seconds of horizontal velocity projected forward when checking for unloaded chunks or the
     * world border.
     */
    static final double LOOK_AHEAD = 1.5;

    /**
     * Blocks above the rider's box that must be free for the ride to climb.
     */
    static final double HEADROOM = 1.0;

    /**
     * Deepest scan in blocks below the body's underside when looking for ground.
     */
    static final double MAX_DEPTH = 64.0;

    /**
     * Speed in blocks per second that one stop must shed before the impact sound and burst play.
     */
    static final double HARD_STOP_SPEED = 20.0;

    /**
     * Minimum game ticks between impact effects.
     */
    static final int HARD_STOP_COOLDOWN = 10;

    /**
     * Starts or resumes a ride for the body's owner. It returns silently when riding is disabled,
     * the player already has a non-settling ride on it, another player grips it, the player is a
     * spectator, gliding or held, the mass exceeds the load limit, or energy is below the take
     * cost. The cost is 1.5 times the willpower efficiency factor and is charged once; a new ride
     * also trains the profile, stores the feet in body space and sets both headings from the
     * body's orientation.
     */
    static void ride(ServerPlayer player, RingState state, ServerSubLevel body) {
        ServerLevel level = player.serverLevel();
        UUID id = body.getUniqueId();
        SableConstructs.Info info = SableConstructs.info(body);
        if (info == null) {
            return;
        }
        if (!info.owner().equals(player.getUUID())) {
            return;
        }
        if (!GLConfig.SERVER.ride().enabled()) {
            return;
        }

        // An active or fading ride by the same player is left alone; only a settling one can be
        // retaken.
        Ride had = RIDES.get(id);
        if (had != null && had.bearer.equals(player.getUUID()) && had.mode != Mode.SETTLING) {
            return;
        }

        // A grip held on the body by another player blocks the ride.
        UUID holder = RingGrip.holder(id);
        if (holder != null && !holder.equals(player.getUUID())) {
            return;
        }

        if (player.isSpectator() || player.isFallFlying() || HeldEntities.isHeld(player)) {
            return;
        }

        LanternProfile profile = RingService.profile(player);
        float will = profile.willpower();
        double mass = body.getMassTracker().getMass();
        // Example: with lift force 40 and MAX_LOAD 2, mass up to 80 is accepted and 81 is refused.
        if (mass > MAX_LOAD * RingGrip.liftForce(player)) {
            return;
        }

        float cost = 1.5F * Willpower.efficiency(will);
        if (state.energy() < cost) {
            return;
        }

        // The player's own grip, any pin on this body and any running ring flight are ended before
        // the ride starts.
        RingGrip.release(player);
        RingGrip.unpin(id);

        // Feet are taken in world space here and converted to body space only for a new ride.
        Vector3d feet = worldFeet(player);
        RingGrip.breakStaffLock(level, body, feet, player);
        if (state.flying()) {
            RingFlight.stop(player, state);
        }
        state.addEnergy(-cost);

        // Re-taking a construct that is still settling resumes the same ride.
        if (had != null) {
            // Only input, ground and deck state are reset; mark, velocity, lean and joint carry
            // over from the settling ride, and no training is given.
            had.mode = Mode.RIDDEN;
            had.light = RingGrip.light(player);
            had.off = 0;
            had.aboard = true;
            had.intent.zero();
            had.gear = 0;
            had.steeredAt = level.getGameTime();
            had.goal = had.aim;
            had.ground = Double.NaN;
            had.drop = 0.0;
            RingGrip.sound(level, feet, GLSounds.GRIP_TAKE.get(), 0.7F, 1.2F);
            taken(level, body, player);
            RingGrip.broadcast(level);
            CorpsSounds.powerOn(player);
            return;
        }

        RingService.train(player, 0.02F);

        Ride ride = new Ride(
                player.getUUID(),
                id,
                level.dimension(),
                body.logicalPose().transformPositionInverse(new Vector3d(feet)),
                RingGrip.light(player)
        );
        // goal and aim both start at the body's current heading, so the ride does not turn on
        // take.
        ride.goal = ride.aim = RideMotion.heading(body.logicalPose().orientation());
        ride.steeredAt = level.getGameTime();
        RIDES.put(id, ride);

        // Wakes the body in its level's physics pipeline when the level has one.
        PhysicsPipeline pipeline = pipeline(level);
        if (pipeline != null) {
            pipeline.wakeUp(body);
        }
        RingGrip.sound(level, feet, GLSounds.GRIP_TAKE.get(), 0.9F, RingGrip.heftPitch(mass));
        taken(level, body, player);
        RingGrip.broadcast(level);
        CorpsSounds.powerOn(player);
    }

    /**
     * Sends the take effect from just above the top of the body's bounds towards the rider's
     * mid-height, sized by the bounds' radius; nothing is sent without bounds or construct info.
     */
    private static void taken(ServerLevel level, ServerSubLevel body, ServerPlayer player) {
        AABB bounds = SableConstructs.bounds(level, body.getUniqueId());
        SableConstructs.Info info = SableConstructs.info(body);
        if (bounds == null || info == null) {
            return;
        }
        Vec3 deck = new Vec3(
                bounds.getCenter().x, bounds.maxY + 0.05, bounds.getCenter().z);
        Vec3 rider = new Vec3(
                player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ());
        LightFx.send(
                level,
                LightFx.Kind.RIDE_TAKEN,
                deck,
                rider,
                info.band(),
                (float) radius(bounds));
    }

    /**
     * Sends the landing effect at a point just above the given underside centre, sized like the
     * take effect; skipped when bounds, body or info are missing.
     */
    private static void landed(ServerLevel level, UUID id, Vector3d at) {
        AABB bounds = SableConstructs.bounds(level, id);
        ServerSubLevel body = SableConstructs.subLevel(level, id);
        SableConstructs.Info info = body != null ? SableConstructs.info(body) : null;
        if (bounds == null || info == null) {
            return;
        }

        Vec3 under = new Vec3(at.x, at.y + 0.06, at.z);
        LightFx.send(
                level,
                LightFx.Kind.RIDE_LANDED,
                under,
                under,
                info.band(),
                (float) radius(bounds));
    }

    /**
     * Half the box diagonal: a 2 by 2 by 1 box gives 0.5 * sqrt(9) = 1.5.
     */
    private static double radius(AABB bounds) {
        return 0.5
                * Math.sqrt(
                        bounds.getXsize() * bounds.getXsize()
                                + bounds.getYsize() * bounds.getYsize()
                                + bounds.getZsize() * bounds.getZsize());
    }

    // Returns whether the body is free to be gripped; a settling ride of the same player is ended first.
    static boolean takeInHand(ServerPlayer player, UUID body) {
        Ride ride = RIDES.get(body);
        if (ride == null) {
            return true;
        }
        // Rides of other players, and the player's own ride that is still RIDDEN or FADING, keep
        // the body out of the hand.
        if (!ride.bearer.equals(player.getUUID()) || ride.mode != Mode.SETTLING) {
            return false;
        }
        RIDES.remove(body);
        end(player.getServer(), ride);
        return true;
    }

    /**
     * Moves the player's RIDDEN ride into SETTLING and returns whether there was one; the body
     * keeps being driven and now descends.
     */
    static boolean letGo(ServerPlayer player) {
        Ride ride = ridden(player);
        if (ride == null) {
            return false;
        }
        settle(ride);
        ServerLevel level = levelOf(player.getServer(), ride.dimension);
        if (level != null) {
            RingGrip.sound(level, worldFeet(player), GLSounds.GRIP_RELEASE.get(), 0.6F, 0.9F);
            RingGrip.broadcast(level);
        }
        return true;
    }

    /**
     * Returns true for any ridden player, even when a non-finite angle is ignored; RideMotion.turn
     * computes the new goal from goal, aim and degrees.
     */
    static boolean turn(ServerPlayer player, double degrees) {
        Ride ride = ridden(player);
        if (ride == null) {
            return false;
        }
        if (Double.isFinite(degrees)) {
            ride.goal = RideMotion.turn(ride.goal, ride.aim, degrees);
        }
        return true;
    }

    /**
     * Ignores input containing NaN or infinities; each axis is clamped to -1..1, so (2, 0, -0.5)
     * becomes (1, 0, -0.5), and the steer time restarts the intent timeout.
     */
    public static void steer(ServerPlayer player, Vec3 keys, boolean sprint) {
        Ride ride = ridden(player);
        if (ride == null
                || !Double.isFinite(keys.x)
                || !Double.isFinite(keys.y)
                || !Double.isFinite(keys.z)) {
            return;
        }
        ride.intent.set(
                Math.clamp(keys.x, -1.0, 1.0),
                Math.clamp(keys.y, -1.0, 1.0),
                Math.clamp(keys.z, -1.0, 1.0));
        ride.sprint = sprint;
        ride.steeredAt = player.level().getGameTime();
    }

    /**
     * Out-of-range gears are ignored rather than clamped.
     */
    public static void shift(ServerPlayer player, int gear) {
        Ride ride = ridden(player);
        if (ride == null || gear < 0 || gear > RideMotion.topGear()) {
            return;
        }
        ride.gear = gear;
    }

    /**
     * With fade, each of the player's rides that is not yet fading switches to FADING and stays in
     * the map until the fade ends; without fade, all of them are removed and ended at once. Each
     * affected dimension is broadcast once.
     */
    public static void releaseAll(ServerPlayer player, boolean fade) {
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Ride> it = RIDES.values().iterator();
        while (it.hasNext()) {
            Ride ride = it.next();
            if (!ride.bearer.equals(player.getUUID())) continue;
            if (fade) {
                if (ride.mode == Mode.FADING) continue;
                ride.mode = Mode.FADING;
                ride.fading = 0;
                ride.goal = ride.aim;
            } else {
                // Removal goes through the iterator so the map is not modified behind the loop.
                it.remove();
                end(player.getServer(), ride);
            }
            changed.add(ride.dimension);
        }
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(player.getServer(), dimension);
            if (level != null) RingGrip.broadcast(level);
        }
    }

    /**
     * Drops every ride without removing joints or waking bodies.
     */
    static void clear() {
        RIDES.clear();
    }

    /**
     * Ends the player's rides in any dimension other than the player's current one.
     */
    public static void releaseElsewhere(ServerPlayer player) {
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Ride> it = RIDES.values().iterator();
        while (it.hasNext()) {
            Ride ride = it.next();
            if (!ride.bearer.equals(player.getUUID())) continue;
            if (ride.dimension == player.level().dimension()) continue;
            it.remove();
            end(player.getServer(), ride);
            changed.add(ride.dimension);
        }
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(player.getServer(), dimension);
            if (level != null) RingGrip.broadcast(level);
        }
    }

    // Re-keys rides whose bodies were copied into another level, shifting the stored feet by the copy offset.
    public static void carried(ServerLevel to, Map<UUID, ServerSubLevel> moved, Map<UUID, Vec3i> offsets) {
        boolean any = false;
        for (Map.Entry<UUID, ServerSubLevel> entry : moved.entrySet()) {
            Ride ride = RIDES.remove(entry.getKey());
            if (ride == null) {
                continue;
            }
            // The old joint belongs to the source body and is removed; mark, last and ground are
            // cleared so the next ticks rebuild them in the new level.
            remove(ride.joint);
            ride.joint = null;
            ServerSubLevel copy = entry.getValue();
            // A body with no offset entry keeps its feet unchanged.
            Vec3i offset = offsets.getOrDefault(entry.getKey(), Vec3i.ZERO);
            ride.body = copy.getUniqueId();
            ride.dimension = to.dimension();
            ride.feet.add(offset.getX(), offset.getY(), offset.getZ());
            ride.mark = null;
            ride.last = null;
            ride.ground = Double.NaN;
            ride.goal = ride.aim = RideMotion.heading(copy.logicalPose().orientation());
            // Re-inserting under the copy's id keeps the map keyed by the live body.
            RIDES.put(ride.body, ride);
            any = true;
        }
        if (any) {
            RingGrip.broadcast(to);
        }
    }

    @Nullable
    public static UUID riding(ServerPlayer player) {
        // Only a RIDDEN ride counts here.
        Ride ride = ridden(player);
        return ride != null ? ride.body : null;
    }

    /**
     * Returns the bearer for a ride on the body in any mode.
     */
    @Nullable
    public static UUID flier(UUID body) {
        Ride ride = RIDES.get(body);
        return ride != null ? ride.bearer : null;
    }

    @Nullable
    public static Mode mode(UUID body) {
        Ride ride = RIDES.get(body);
        return ride != null ? ride.mode : null;
    }

    /**
     * True for any mode, including settling and fading, unlike riding.
     */
    public static boolean flies(ServerPlayer player) {
        for (Ride ride : RIDES.values()) {
            if (ride.bearer.equals(player.getUUID())) return true;
        }
        return false;
    }

    static boolean isEmpty() {
        return RIDES.isEmpty();
    }

    /**
     * Sums mass * weight / most for each non-fading ride of the player whose body is loaded; mass
     * 30, weight 1 and most 60 add 0.5.
     */
    public static float strain(ServerPlayer player) {
        float strain = 0.0F;
        for (Ride ride : RIDES.values()) {
            if (!ride.bearer.equals(player.getUUID()) || ride.mode == Mode.FADING) {
                continue;
            }
            ServerLevel level = levelOf(player.getServer(), ride.dimension);
            ServerSubLevel body = level != null ? SableConstructs.subLevel(level, ride.body) : null;
            if (body == null) {
                continue;
            }
            strain += (float) (body.getMassTracker().getMass()
                    * RingGrip.weight(level, body.logicalPose().position())
                    / RingGrip.most(player));
        }
        return strain;
    }

    /**
     * Returns a fresh copy of the measured per-second velocity, or null without a RIDDEN ride.
     */
    @Nullable
    public static Vec3 motion(ServerPlayer rider) {
        Ride ride = ridden(rider);
        return ride == null
                ? null
                : new Vec3(ride.moving.x, ride.moving.y, ride.moving.z);
    }

    /**
     * -1 when the player has no RIDDEN ride.
     */
    public static int gear(ServerPlayer rider) {
        Ride ride = ridden(rider);
        return ride == null ? -1 : ride.gear;
    }

    /**
     * Returns goal then aim in degrees with the sign flipped, so an aim of pi/2 radians reports
     * -90.
     */
    @Nullable
    public static double[] heading(UUID body) {
        Ride ride = RIDES.get(body);
        return ride == null ? null : new double[]{-Math.toDegrees(ride.goal), -Math.toDegrees(ride.aim)};
    }

    /**
     * One-line debug dump of the ride's state, formatted with Locale.ROOT so numbers do not depend
     * on the server locale.
     */
    public static String describe(UUID body) {
        Ride ride = RIDES.get(body);
        if (ride == null) {
            return "no ride";
        }
        return String.format(
                Locale.ROOT,
                "%s aboard=%s off=%d intent=%s sprint=%s gear=%d mark=%s markV=%s ground=%.2f drop=%.2f landed=%s settling=%d roll=%.1f bob=%.3f",
                ride.mode,
                ride.aboard,
                ride.off,
                ride.intent,
                ride.sprint,
                ride.gear,
                ride.mark,
                ride.velocity,
                ride.ground,
                ride.drop,
                ride.landed,
                ride.settling,
                Math.toDegrees(ride.roll),
                ride.bob);
    }

    /**
     * Updates each of the player's rides and advances its mode, summing their upkeep per second.
     * It then charges one twentieth of that, scaled by willpower efficiency and ring drain, from
     * ring energy. If energy falls short, every non-fading ride of the player is dropped without
     * landing.
     */
    static void tick(ServerPlayer player, RingState state) {
        if (RIDES.isEmpty()) {
            return;
        }

        // With riding disabled, the ridden body is let go, and the rest of this tick already
        // handles it as SETTLING.
        if (!GLConfig.SERVER.ride().enabled()) {
            letGo(player);
        }

        MinecraftServer server = player.getServer();
        float perSecond = 0.0F;
        // The player's rides are copied first because the loop removes entries from RIDES.
        List<Ride> mine = new ArrayList<>();
        for (Ride ride : RIDES.values()) {
            if (ride.bearer.equals(player.getUUID())) {
                mine.add(ride);
            }
        }

        for (Ride ride : mine) {
            ServerLevel level = levelOf(server, ride.dimension);
            ServerSubLevel body = level != null ? SableConstructs.subLevel(level, ride.body) : null;

            if (body == null) {
                // The body is gone; end the ride and try to keep the rider airborne.
                RIDES.remove(ride.body);
                end(server, ride);
                if (ride.aboard) {
                    catchRider(player, state, ride);
                }
                if (level != null) {
                    RingGrip.broadcast(level);
                }
                continue;
            }

            // Velocity per second, measured from the position change over one tick.
            Vector3d middle = new Vector3d(body.logicalPose().position());
            // Example: a centre that moved 0.1 blocks since the last tick gives 2 blocks per
            // second; the first tick after last was cleared reports zero.
            Vector3d velocity = ride.last != null ? new Vector3d(middle)
                    .sub(ride.last)
                    .mul(20.0) : new Vector3d();
            ride.moving.set(velocity);
            ride.speed = velocity.length();
            if (ride.last == null) {
                ride.last = new Vector3d();
            }
            ride.last.set(middle);

            // A body that starts dissolving moves the ride to FADING from either other mode.
            if (ride.mode != Mode.FADING && SableConstructs.dissolving(ride.body)) {
                ride.mode = Mode.FADING;
                ride.fading = 0;
                ride.goal = ride.aim;
                RingGrip.broadcast(level);
            }

            double mass = body.getMassTracker().getMass();

            // Aboard needs the player in the body's level and standing on it.
            ride.aboard = player.level() == level && RingGrip.standsOn(player, body);
            if (ride.aboard) {
                player.fallDistance = 0.0F;
            }

            switch (ride.mode) {
                case RIDDEN -> {
                    // off resets to zero when back aboard; on the eleventh tick off the deck the
                    // ride settles and ring flight may catch the rider.
                    ride.off = ride.aboard ? 0 : ride.off + 1;
                    if (ride.off > OFF_DECK_GRACE_TICKS) {
                        settle(ride);
                        catchRider(player, state, ride);
                        RingGrip.broadcast(level);
                        // break leaves the switch, so a ride that just settled skips the ceiling,
                        // border and upkeep work this tick.
                        break;
                    }

                    AABB box = player.getBoundingBox();
                    // The rider's box stretched one block up is tested, and any collision marks a
                    // ceiling.
                    ride.ceiling =
                            !level.noCollision(player, box.expandTowards(0.0, HEADROOM, 0.0));

                    // y is clamped into the build range and only horizontal motion is projected:
                    // moving 4 blocks per second east checks 6 blocks ahead.
                    double y = Mth.clamp(middle.y, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
                    Vec3 ahead = new Vec3(
                            middle.x + velocity.x * LOOK_AHEAD, y, middle.z + velocity.z * LOOK_AHEAD);
                    // An unloaded position ahead or one outside the world border stops horizontal
                    // motion in the physics step.
                    ride.blocked = !level.isLoaded(BlockPos.containing(ahead))
                            || !level.getWorldBorder().isWithinBounds(ahead.x, ahead.z);

                    if (level.getGameTime() - ride.steeredAt > INTENT_TIMEOUT) {
                        ride.intent.zero();
                        ride.sprint = false;
                    }

                    // Upkeep depends on mass and measured speed and is summed across rides.
                    perSecond += RideMotion.upkeep(mass, ride.speed);
                }
                case SETTLING -> {
                    ride.settling++;
                    // ground runs every settling tick, so the descent target follows the terrain
                    // under the body.
                    ground(level, body, ride);
                    // Example: at settling tick 1201 a body drifting at 0.3 blocks per second is
                    // released, while one moving at 1 block per second waits until tick 4801.
                    boolean timedOut =
                            (ride.settling > MAX_SETTLE_TICKS && ride.speed < STILL) || ride.settling > 4800;
                    if (ride.landed || timedOut) {
                        RIDES.remove(ride.body);
                        end(server, ride);
                        // Bounds are looked up after end; when they are missing, the effects fall
                        // back to the body centre.
                        AABB bounds = SableConstructs.bounds(level, ride.body);
                        Vector3d at = bounds != null
                                ? new Vector3d(bounds.getCenter().x, bounds.minY, bounds.getCenter().z)
                                : middle;
                        if (ride.landed) {
                            RingGrip.sound(level, at, GLSounds.FLIGHT_LAND.get(), 0.8F, RingGrip.heftPitch(mass) * 0.8F);
                            landed(level, ride.body, at);
                        }
                        RingGrip.broadcast(level);
                    } else {
                        // Settling costs 0.2 per second plus 0.004 per unit of mass, so mass 100
                        // costs 0.6 per second.
                        perSecond += 0.2F + 0.004F * (float) mass;
                    }
                }
                case FADING -> {
                    // The counter restarts while the body is dissolving, so the ride ends on the
                    // fourth tick after dissolving stops.
                    ride.fading = SableConstructs.dissolving(ride.body) ? 0 : ride.fading + 1;
                    if (ride.fading > FADE_GRACE_TICKS) {
                        RIDES.remove(ride.body);
                        end(server, ride);
                        RingGrip.broadcast(level);
                    }
                }
            }
        }

        // Example: 6 per second of upkeep with efficiency 1 and drain 1 costs 0.3 energy this
        // tick.
        float cost = perSecond / 20.0F * Willpower.efficiency(
                RingService.profile(player).willpower()) * RingPotency.drain(player);
        // Nothing is charged when nothing accrued, as when every ride is fading.
        if (cost <= 0.0F) {
            return;
        }
        if (state.energy() < cost) {
            drop(player);
            return;
        }
        state.addEnergy(-cost);
    }

    /**
     * Ends every non-fading ride of the player at once, without settling or landing effects;
     * fading rides are left to finish.
     */
    private static void drop(ServerPlayer player) {
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Ride> it = RIDES.values().iterator();
        while (it.hasNext()) {
            Ride ride = it.next();
            if (!ride.bearer.equals(player.getUUID()) || ride.mode == Mode.FADING) {
                continue;
            }
            it.remove();
            end(player.getServer(), ride);
            changed.add(ride.dimension);
        }
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(player.getServer(), dimension);
            if (level != null) {
                RingGrip.broadcast(level);
            }
        }
    }

    /**
     * Switches the ride to SETTLING and clears input, landing progress, ground and drop, so no
     * descent happens until ground has been scanned again.
     */
    private static void settle(Ride ride) {
        ride.mode = Mode.SETTLING;
        ride.settling = 0;
        ride.landed = false;
        ride.landing.reset();
        ride.intent.zero();
        ride.sprint = false;
        ride.goal = ride.aim;
        ride.ground = Double.NaN;
        ride.drop = 0.0;
    }

    // Finds the highest collision top below the body's underside, scanning at most MAX_DEPTH down.
    private static void ground(ServerLevel level, ServerSubLevel body, Ride ride) {
        AABB bounds = SableConstructs.bounds(level, ride.body);
        if (bounds == null) {
            return;
        }

        Vector3dc middle = body.logicalPose().position();
        // drop is the height of the centre above the underside.
        ride.drop = middle.y() - bounds.minY;

        double scan = MAX_DEPTH;
        // highest starts at the scan floor, so a body with nothing below it within MAX_DEPTH gets
        // ground = minY - 64.
        double highest = bounds.minY - scan;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Each underside point scans its own column downwards from half a block above the
        // underside; the column stops at an unloaded block or at its first non-empty shape.
        for (Vector3dc point : SableConstructs.undersidePoints(body, 0.15)) {
            int x = Mth.floor(point.x());
            int z = Mth.floor(point.z());
            int y = Mth.floor(bounds.minY + 0.5);
            // Because highest only rises, later columns stop their scan at the best top found so
            // far.
            while (y >= Mth.floor(highest)) {
                pos.set(x, y, z);
                if (!level.isLoaded(pos)) {
                    break;
                }
                VoxelShape shape =
                        level.getBlockState(pos).getCollisionShape(level, pos);
                if (shape.isEmpty()) {
                    y--;
                    continue;
                }

                double top = y + shape.max(Direction.Axis.Y);
                // A top more than half a block above the underside is ignored: with minY 70.2, a
                // full block at y 69 gives top 70 and counts, while one at y 70 gives top 71 and
                // ends that column with nothing.
                if (top <= bounds.minY + 0.5) {
                    highest = Math.max(highest, top);
                }
                break;
            }
        }

        // The result never lies above the underside.
        ride.ground = Math.min(highest, bounds.minY);
    }

    // Starts ring flight for a rider who lost the deck while in the air.
    private static void catchRider(ServerPlayer player, RingState state, Ride ride) {
        // Flight needs a living player in the ride's dimension with the ring powered, not already
        // flying, at least 2 energy and flight allowed.
        if (!player.isAlive()
                || player.level().dimension() != ride.dimension
                || !state.power().isOn()
                || state.flying()
                || state.energy() < 2.0F
                || !RingFlight.canFly(player, state)) {
            return;
        }

        // Flight starts only when the two blocks below the player are free of collisions, so a
        // rider standing on ground is not lifted.
        if (!player.level()
                .noCollision(player, player.getBoundingBox().expandTowards(0.0, -2.0, 0.0))) {
            return;
        }

        RingFlight.start(player, state);
    }

    /**
     * After each server tick, removes rides whose bearer is offline, whose bearer wears no ring
     * while the ride is not fading, whose body is gone with a ringless bearer, or whose RIDDEN
     * bearer is in another dimension. A missing body whose bearer still wears a ring is left to
     * the player tick, which can catch the rider.
     */
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        if (RIDES.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        Set<ResourceKey<Level>> changed = new HashSet<>();
        Iterator<Ride> it = RIDES.values().iterator();
        while (it.hasNext()) {
            Ride ride = it.next();
            ServerPlayer bearer = server.getPlayerList().getPlayer(ride.bearer);
            ServerLevel level = server.getLevel(ride.dimension);
            ServerSubLevel body = level != null ? SableConstructs.subLevel(level, ride.body) : null;
            boolean ringless = bearer == null || RingService.worn(bearer) == null;
            boolean gone = bearer == null
                    || (body == null && ringless)
                    || (bearer.level().dimension() != ride.dimension
                            && ride.mode == Mode.RIDDEN)
                    || (ride.mode != Mode.FADING && ringless);
            if (!gone) continue;
            it.remove();
            end(server, ride);
            changed.add(ride.dimension);
        }
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = server.getLevel(dimension);
            if (level != null) RingGrip.broadcast(level);
        }
    }

    /**
     * Adds the body ids of non-fading rides to moving and hands each body to RingGrip.strike with
     * its measured motion for one tick, so 20 blocks per second becomes 1 block.
     */
    static void strike(MinecraftServer server, Set<UUID> moving) {
        for (Ride ride : RIDES.values()) {
            if (ride.mode == Mode.FADING) continue;
            ServerLevel level = server.getLevel(ride.dimension);
            ServerSubLevel body = level != null ? SableConstructs.subLevel(level, ride.body) : null;
            if (body == null) continue;
            moving.add(ride.body);
            RingGrip.strike(
                    level,
                    body,
                    ride.bearer,
                    new Vec3(
                            ride.moving.x / 20.0,
                            ride.moving.y / 20.0,
                            ride.moving.z / 20.0));
        }
    }

    /**
     * Before each physics step of a level, drives every ride in that level whose body exists; the
     * bearer is null when offline.
     */
    @SubscribeEvent
    static void onPhysicsStep(ForgeSablePrePhysicsTickEvent event) {
        if (RIDES.isEmpty()) {
            return;
        }

        SubLevelPhysicsSystem system = event.getPhysicsSystem();
        ServerLevel level = system.getLevel();
        double dt = event.getTimeStep();
        // The negated test also rejects NaN time steps.
        if (!(dt > 0.0)) {
            return;
        }

        for (Ride ride : RIDES.values()) {
            if (ride.dimension != level.dimension()) continue;
            ServerSubLevel body = SableConstructs.subLevel(level, ride.body);
            if (body == null) continue;
            fly(system, level.getServer().getPlayerList().getPlayer(ride.bearer), ride, body, dt);
        }
    }

    // Rebuilds the free constraint each physics step, driving the body towards the ride's mark and aim.
    private static void fly(
            SubLevelPhysicsSystem system, @Nullable ServerPlayer bearer, Ride ride, ServerSubLevel body, double dt) {
        // The previous step's joint is removed first, so each body holds at most one ride
        // constraint.
        remove(ride.joint);
        ride.joint = null;

        PhysicsPipeline pipeline = system.getPipeline();
        pipeline.wakeUp(body);

        Pose3dc pose = body.logicalPose();
        Vector3d middle = new Vector3d(pose.position());

        // Measured linear velocity from the pipeline, used for seeding, braking, landing and
        // stopShort.
        Vector3d moving = pipeline.getLinearVelocity(body, new Vector3d());

        // On the first step after a take or carry, the mark starts at the current centre and the
        // commanded velocity at the measured one, shortened to RideMotion.topSpeed() if faster.
        if (ride.mark == null) {
            ride.mark = new Vector3d(middle);
            ride.velocity.set(moving);
            if (ride.velocity.length() > RideMotion.topSpeed()) {
                ride.velocity.normalize(RideMotion.topSpeed());
            }
        }

        Vector3d target = new Vector3d();
        double turning = 0.0;

        switch (ride.mode) {
            case RIDDEN -> {
                if (bearer != null) {
                    // Yaw is interpolated between the previous and current rotation by the partial
                    // physics tick; intent.z and intent.y become a world direction, scaled by gear
                    // and sprint into target.
                    float yaw = Mth.rotLerp(
                            (float) system.getPartialPhysicsTick(), bearer.yRotO, bearer.getYRot());
                    RideMotion.speed(
                            RideMotion.wishDirection(yaw, ride.intent.z, ride.intent.y, new Vector3d()),
                            ride.gear,
                            ride.sprint,
                            target);
                }

                // Blocked cancels only the horizontal target; vertical input still works.
                if (ride.blocked) {
                    target.z = 0.0;
                    target.x = 0.0;
                }
                if (ride.ceiling) {
                    target.y = Math.min(target.y, 0.0);
                }

                // intent.x turns goal; aim slews towards goal and is leashed to the body's
                // measured heading, and turning is aim's change per second clamped to TURN_RATE.
                ride.goal = RideMotion.steer(ride.goal, ride.aim, ride.intent.x, dt);
                double was = ride.aim;
                ride.aim = RideMotion.leash(
                        RideMotion.slew(ride.aim, ride.goal, dt), RideMotion.heading(pose.orientation()));
                turning = Math.clamp((ride.aim - was) / dt, -RideMotion.TURN_RATE, RideMotion.TURN_RATE);
            }
            case SETTLING -> {
                // Descent begins once horizontal speed is below STILL or after BRAKE_TICKS
                // settling ticks, and only once ground is known; until then target stays zero and
                // the body just slows.
                boolean braked = Math.hypot(moving.x, moving.z) < STILL || ride.settling > BRAKE_TICKS;
                if (braked && !Double.isNaN(ride.ground)) {
                    // The argument is the underside's height above ground: centre 72.5 with drop
                    // 1.5 over ground 68 gives 3.
                    target.y = -RideMotion.descentSpeed(middle.y - ride.drop - ride.ground);
                    if (ride.landing.step(moving.y, moving.length())) {
                        ride.landed = true;
                    }
                }
            }
            // Fading leaves target at zero, so the commanded velocity slows to a stop.
            case FADING -> {
            }
        }

        // Pace is chosen from the faster of the target and commanded horizontal speeds.
        double pace = RideMotion.pace(Math.max(Math.hypot(target.x, target.z), Math.hypot(ride.velocity.x, ride.velocity.z)));

        Vector3d was = new Vector3d(ride.velocity);
        // approach changes velocity towards target in place and returns the change, which later
        // feeds banking; was keeps the old velocity for the motor target.
        Vector3d change = RideMotion.approach(ride.velocity, target, dt, pace, new Vector3d());
        if (ride.mode == Mode.RIDDEN && ride.ceiling) {
            ride.velocity.y = Math.min(ride.velocity.y, 0.0);
        }

        // While the bearer is in space flight, the velocity goes to SpaceFlight.ride, the mark
        // advances with zero velocity, and the mark counts as held.
        boolean carriesSpace = ride.mode == Mode.RIDDEN && bearer != null && SpaceFlight.flown(bearer);
        boolean held;
        if (carriesSpace) {
            SpaceFlight.ride(bearer, ride.velocity);
            RideMotion.advance(ride.mark, new Vector3d(), middle, dt);
            held = true;
        } else {
            held = RideMotion.advance(ride.mark, ride.velocity, middle, dt);
        }
        ride.hover = ride.mode == Mode.RIDDEN
                ? RideMotion.hover(ride.hover, ride.velocity.length(), dt)
                : 0.0;

        // Time in seconds includes the partial tick, so the bob moves smoothly between ticks.
        double seconds = (system.getLevel().getGameTime() + system.getPartialPhysicsTick()) / 20.0;
        double bob = ride.hover > 0.0
                ? RideMotion.bob(
                        seconds,
                        phase(ride.body),
                        GLConfig.SERVER.rideHoverBob(),
                        body.getMassTracker().getMass(),
                        ride.hover)
                : 0.0;
        // Only the change in bob moves the mark, so the wave does not build up: going from 0.02 to
        // 0.05 raises the mark by 0.03.
        ride.mark.y += bob - ride.bob;
        ride.bob = bob;

        // Under a ceiling the mark may not rise above the current centre.
        if (ride.mode == Mode.RIDDEN && ride.ceiling) {
            ride.mark.y = Math.min(ride.mark.y, middle.y);
        }
        // While settling, the mark stays no lower than the centre height at which the underside
        // meets ground, and downward commanded velocity is zeroed there.
        if (ride.mode == Mode.SETTLING && !Double.isNaN(ride.ground)) {
            double floor = ride.ground + ride.drop;
            if (ride.mark.y < floor) {
                ride.mark.y = floor;
                ride.velocity.y = Math.max(ride.velocity.y, 0.0);
            }
        }

        // stopShort may override mark and velocity for rides that are neither fading nor in space
        // flight.
        if (ride.mode != Mode.FADING && !carriesSpace
                && stopShort(system.getLevel(), pipeline, body, ride, bearer, moving, middle, dt)) {
            held = true;
        }

        RideMotion.bank(ride.lean, change, dt);
        // along is the velocity's component on the aim heading, using sin for x and cos for z;
        // roll uses it only while RIDDEN.
        double along = ride.velocity.x * Math.sin(ride.aim) + ride.velocity.z * Math.cos(ride.aim);
        ride.roll = RideMotion.roll(ride.roll, ride.mode == Mode.RIDDEN ? along : 0.0, turning);
        Quaterniond aim = RideMotion.aim(ride.aim, ride.lean, ride.roll, new Quaterniond());

        // Free constraint with a null first body, the zero anchor, the body's rotation point and
        // the aim orientation; if none is created, this step runs without a joint.
        PhysicsConstraintHandle joint = pipeline.addConstraint(
                null,
                body,
                new FreeConstraintConfiguration(JOMLConversion.ZERO, new Vector3d(pose.rotationPoint()), aim));
        if (joint == null) {
            return;
        }
        ride.joint = joint;

        // Motor force comes from the bearer's grip force, or force(0) when the bearer is offline.
        double force = bearer != null ? RingGrip.force(bearer) : RingGrip.force(0.0F);
        // Each angular axis gets a zero target with the same gains, holding the body at the aim
        // orientation.
        for (ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR) {
            joint.setMotor(axis, 0.0, 120.0, 18.0, true, force);
        }

        // A held mark is used as is; otherwise RideMotion.target derives the point from mark, new
        // and old velocity, and dt.
        Vector3d on = held
                ? new Vector3d(ride.mark)
                : RideMotion.target(ride.mark, ride.velocity, was, dt, new Vector3d());
        // The point, adjusted by RingGrip.settled, is rotated by the inverse of aim before it is
        // set on the three linear motors.
        Vector3d goal =
                aim.transformInverse(RingGrip.settled(system.getLevel(), on));
        joint.setMotor(
                ConstraintJointAxis.LINEAR_X,
                goal.x,
                70.0,
                12.0,
                true,
                force);
        joint.setMotor(
                ConstraintJointAxis.LINEAR_Y,
                goal.y,
                70.0,
                12.0,
                true,
                force);
        joint.setMotor(
                ConstraintJointAxis.LINEAR_Z,
                goal.z,
                70.0,
                12.0,
                true,
                force);
    }

    // Slows the body so it stops short of the nearest block in its path; returns whether it was held back.
    private static boolean stopShort(
            ServerLevel level,
            PhysicsPipeline pipeline,
            ServerSubLevel body,
            Ride ride,
            @Nullable ServerPlayer bearer,
            Vector3dc moving,
            Vector3dc middle,
            double dt) {
        double speed = moving.length();
        // Runs only when the body moves more than 0.3 blocks this step: 10 blocks per second with
        // dt 0.05 moves 0.5 and is checked; NaN also returns false.
        if (!(speed * dt > 0.3)) {
            return false;
        }

        Vec3 way =
                new Vec3(moving.x() / speed, moving.y() / speed, moving.z() / speed);
        AABB box = SableConstructs.bounds(level, ride.body);
        if (box == null) {
            return false;
        }

        // The sweep looks one step plus a quarter block ahead.
        double sweepDistance = ahead(level, box, way, speed * dt + 0.25);
        double allowed = RideMotion.shortOf(sweepDistance, speed, dt);
        // allowed is the speed that still stops short of the hit; at or above the current speed
        // nothing changes.
        if (allowed >= speed) {
            return false;
        }

        // The added velocity along way is allowed - speed, which is negative, so speed along way
        // drops to allowed; the mark and commanded velocity are then reset to one step at that
        // speed.
        pipeline.addLinearAndAngularVelocity(
                body, new Vector3d(way.x, way.y, way.z).mul(allowed - speed), JOMLConversion.ZERO);
        ride.mark.set(middle).add(way.x * allowed * dt, way.y * allowed * dt, way.z * allowed * dt);
        ride.velocity.set(way.x * allowed, way.y * allowed, way.z * allowed);

        long now = level.getGameTime();
        // Effects play only when at least HARD_STOP_SPEED is shed and HARD_STOP_COOLDOWN ticks
        // have passed; going from 30 down to 5 sheds 25.
        if (speed - allowed >= HARD_STOP_SPEED && now - ride.stopped >= HARD_STOP_COOLDOWN) {
            ride.stopped = now;
            // face is the box centre pushed out to the side facing the motion, plus the sweep
            // distance floored at zero.
            Vec3 face = box.getCenter()
                    .add(way.x * box.getXsize() * 0.5, way.y * box.getYsize() * 0.5, way.z * box.getZsize() * 0.5)
                    .add(way.scale(Math.max(0.0, sweepDistance)));
            double mass = body.getMassTracker().getMass();
            // Volume grows with speed up to 1.5, so 30 blocks per second gives 1.1; the burst
            // size, 10 + speed/5 capped at 30, gives 16 at that speed.
            RingGrip.sound(
                    level,
                    new Vector3d(face.x, face.y, face.z),
                    GLSounds.GRIP_IMPACT.get(),
                    (float) Math.min(1.5, 0.6 + speed / 60.0),
                    RingGrip.heftPitch(mass) * 0.8F);
            LightFx.send(
                    level,
                    LightFx.Kind.BURST,
                    face,
                    new Vec3(0.6, 0.6, 0.6),
                    ride.light,
                    (float) Math.min(30.0, 10.0 + speed / 5.0),
                    bearer != null && LightPowers.lightOf(bearer)
                            .dark());
        }
        return true;
    }

    // Nearest sweep distance to any block collision shape along the way, skipping cells inside the box itself.
    private static double ahead(
            ServerLevel level, AABB box, Vec3 way, double reach) {
        // The box is stretched along way by reach, and rows are clamped to the build range.
        AABB swept = box.expandTowards(way.scale(reach));
        double nearest = Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int fromY = Math.max(Mth.floor(swept.minY), level.getMinBuildHeight());
        int toY = Math.min(Mth.floor(swept.maxY), level.getMaxBuildHeight() - 1);
        for (int x = Mth.floor(swept.minX); x <= Mth.floor(swept.maxX); x++) {
            // Cells lying wholly inside the body's bounds on all three axes are skipped.
            boolean withinX = x >= box.minX && x + 1 <= box.maxX;
            for (int z = Mth.floor(swept.minZ); z <= Mth.floor(swept.maxZ); z++) {
                boolean withinZ = z >= box.minZ && z + 1 <= box.maxZ;
                // Columns in chunks that are not loaded are skipped without loading them.
                LevelChunk chunk =
                        level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) {
                    continue;
                }
                for (int y = fromY; y <= toY; y++) {
                    if (withinX && withinZ && y >= box.minY && y + 1 <= box.maxY) {
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    for (AABB part : shape.toAabbs()) {
                        // Each part of the block shape is moved to world coordinates and swept;
                        // with no solid block the result stays positive infinity.
                        nearest = Math.min(nearest, RideMotion.sweepDistance(box, way, reach, part.move(x, y, z)));
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Adds an entry for each non-fading ride in this level: the bearer's entity id or -1 when
     * offline, body id, body-space feet, whether it is settling, and light.
     */
    static void entries(ServerLevel level, List<GripsPayload.Entry> entries) {
        for (Ride ride : RIDES.values()) {
            if (ride.dimension != level.dimension() || ride.mode == Mode.FADING) {
                continue;
            }
            ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(ride.bearer);
            entries.add(GripsPayload.Entry.ride(
                    bearer != null ? bearer.getId() : -1,
                    ride.body,
                    new Vec3(ride.feet.x, ride.feet.y, ride.feet.z),
                    ride.mode == Mode.SETTLING,
                    ride.light));
        }
    }

    /**
     * Returns the first RIDDEN ride of the player in map order, or null.
     */
    @Nullable
    private static Ride ridden(ServerPlayer player) {
        for (Ride ride : RIDES.values()) {
            if (ride.mode == Mode.RIDDEN && ride.bearer.equals(player.getUUID())) {
                return ride;
            }
        }
        return null;
    }

    /**
     * Removes the joint and wakes the body when its level and pipeline exist; the map is
     * untouched, so callers remove the entry themselves.
     */
    private static void end(@Nullable MinecraftServer server, Ride ride) {
        remove(ride.joint);
        ride.joint = null;

        ServerLevel level = levelOf(server, ride.dimension);
        ServerSubLevel body = level != null ? SableConstructs.subLevel(level, ride.body) : null;
        PhysicsPipeline pipeline = level != null ? pipeline(level) : null;
        if (body != null && pipeline != null) {
            pipeline.wakeUp(body);
        }
    }

    // Per-body bob phase in radians, hashed from the body's id.
    private static double phase(UUID body) {
        // The XOR of the id halves is mixed by the multiply and hash, reduced to 0..3599 and
        // scaled to radians in tenths of a degree, so 900 gives pi/2.
        long bits = body.getMostSignificantBits() ^ body.getLeastSignificantBits();
        return Math.floorMod(Long.hashCode(bits * -7046029254386353131L), 3600) * 0.0017453292519943296;
    }

    /**
     * Point 0.05 below the player's position, just under the feet.
     */
    private static Vector3d worldFeet(ServerPlayer player) {
        return new Vector3d(player.getX(), player.getY() - 0.05, player.getZ());
    }

    /**
     * Ignores null handles and handles that are no longer valid.
     */
    private static void remove(@Nullable PhysicsConstraintHandle joint) {
        if (joint != null && joint.isValid()) {
            joint.remove();
        }
    }

    /**
     * Null when the level has no sub-level container.
     */
    @Nullable
    private static PhysicsPipeline pipeline(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container != null ? container.physicsSystem().getPipeline() : null;
    }

    /**
     * Null for a null server or a dimension the server does not have.
     */
    @Nullable
    private static ServerLevel levelOf(@Nullable MinecraftServer server, ResourceKey<Level> dimension) {
        return server != null ? server.getLevel(dimension) : null;
    }
}
