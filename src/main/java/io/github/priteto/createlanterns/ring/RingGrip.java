package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.GripStrainPayload;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The Grip on the server: a ring bearer takes hold of a Sable body and
 * carries, hurls or pins it. Each held body is driven by one physics
 * constraint whose motors pull the gripped point toward the bearer's
 * hand point and turn the body with the bearer's gaze.
 *
 * <p>All state here is server-authoritative; clients are told every
 * hold in their level ({@link GripsPayload}) and each bearer's strain
 * ({@link GripStrainPayload}).
 */
@EventBusSubscriber(modid = "createlanterns")
public final class RingGrip {

    /** Reference gravity the hold is scaled against, in m/s^2. */
    public static final double GRAVITY = 11.0;
    /** Linear motor stiffness and damping pulling the gripped point
     * toward the hand point. */
    public static final double PULL_STIFFNESS = 70.0;
    public static final double PULL_DAMPING = 12.0;
    /** Angular motor stiffness and damping turning the body toward its
     * aim. */
    public static final double TURN_STIFFNESS = 120.0;
    public static final double TURN_DAMPING = 18.0;

    /** The hand carries with this much headroom over the force a body
     * needs to hang at rest. */
    public static final double HEADROOM = 2.5;
    /** Closest a held body may be drawn to the eye. */
    public static final double NEAREST = 2.0;
    /** Extra distance beyond the grip reach allowed when taking hold. */
    static final double REACH_SLACK = 4.0;

    /** Ring energy spent to take hold, before efficiency and scaling. */
    public static final float TAKE_COST = 1.5f;
    /**
     * Hold upkeep per second, plus this much per unit of mass.
     */
    public static final float HOLD_COST_PER_SECOND = 0.2f;
    public static final float HOLD_COST_PER_MASS = 0.004f;
    /**
     * Example: mass 50 costs 1 + 0.02 × 50 = 2 to hurl, before efficiency, the matter factor, the
     * wind boost and the config scale.
     */
    public static final float HURL_COST = 1.0f;
    public static final float HURL_COST_PER_MASS = 0.02f;
    /**
     * Pin upkeep per second, plus this much per unit of mass; half a hold's.
     */
    public static final float PIN_COST_PER_SECOND = 0.1f;
    public static final float PIN_COST_PER_MASS = 0.002f;
    /** Cost factor for holding real matter instead of a construct, applied
     * to taking, holding, hurling and pinning. */
    public static final float REAL_MATTER_COST = 1.5f;

    /** Ticks a let-go body still strikes on its bearer's behalf. */
    public static final int LOOSE_TICKS = 60;

    /** Below this closing speed a contact deals no damage. */
    public static final double MIN_IMPACT_SPEED = 5.0;
    /** The most a single strike can deal, before the configured damage
     * scale. */
    public static final float MAX_IMPACT_DAMAGE = 24f;
    /** Ticks before the same body can strike the same entity again. */
    static final int HIT_COOLDOWN = 10;
    /** Largest turn, in degrees, accepted per axis from a spin request. */
    private static final double MAX_TURN = 90;

    /** Ticks a wind takes to draw fully. */
    public static final int WIND_DRAW_TICKS = 7;
    /** Ticks a wind takes to charge fully. */
    public static final int WIND_CHARGE_TICKS = 16;
    /** A wind not refreshed within this many ticks ends. */
    public static final int WIND_TIMEOUT = 60;
    /** Fraction by which the hand point pulls toward the eye at full
     * draw. */
    static final double WIND_PULL_IN = 0.30;
    /** Sideways shift of the hand point toward the main hand at full
     * draw. */
    static final double WIND_SIDE_OFFSET = 0.6;
    /** Drop of the hand point below the sight line at full draw. */
    static final double WIND_DROP = 0.25;
    /** Extra hurl speed, as a fraction, at full charge. */
    public static final double WIND_BOOST = 0.5;

    /**
     * Keyed by bearer, so each bearer has at most one held body. PINS is keyed by body, so a body
     * has at most one pin.
     */
    private static final Map<UUID, Grip> GRIPS = new HashMap<>();
    private static final Map<UUID, Pin> PINS = new HashMap<>();
    /** Let-go bodies still in flight, by body: who let go, and until when
     * they may strike. */
    private static final Map<UUID, Loose> LOOSE = new HashMap<>();
    /**
     * Per body, maps an entity id to the game tick from which it may be struck again.
     */
    private static final Map<UUID, Map<Integer, Long>> HITS = new HashMap<>();
    /** Strain last sent per bearer: strain, slip, game time and load. */
    private static final Map<UUID, long[]> LAST_SENT = new HashMap<>();
    /** Each bearer's last position, and how far their last tick moved
     * them. */
    private static final Map<UUID, double[]> MOVING = new HashMap<>();

    /** Per bearer: the tick the wind began and the tick it was last
     * refreshed. */
    private static final Map<UUID, long[]> WINDS = new HashMap<>();

    /** Ticks of the bearer's own travel a held body may trail behind
     * without adding strain. */
    static final double FOLLOW_TICKS = 2.0;

    /** Spacing of the samples swept along a body's travel when looking
     * for contact. */
    private static final double SWEEP_STEP = 0.5;

    private static final double RESTING = 0.1;

    private static final class Grip {
        final UUID body;
        final ResourceKey<Level> dimension;
        /** The point taken, in the body's own frame. */
        final Vector3d anchor;
        /** The body's orientation at the moment of taking hold. */
        final Quaterniond taken;
        /** The bearer's yaw at the moment of taking hold. */
        final float takenYaw;
        /** The body is a construct rather than real matter. */
        final boolean construct;
        final int light;
        /**
         * Kept within [NEAREST, grip reach] by take and reach.
         */
        double distance;
        /** Accumulated rotation applied by spinning the held body. */
        final Quaterniond twist = new Quaterniond();
        /**
         * Rebuilt every physics step. It is null before the first step, after a failed rebuild,
         * and once let go.
         */
        @Nullable PhysicsConstraintHandle joint;
        /** Strain and slip of this hold. */
        final GripStrain feel = new GripStrain();

        Grip(UUID body, ResourceKey<Level> dimension, Vector3d anchor,
                Quaterniond taken, float takenYaw, boolean construct,
                int light, double distance) {
            this.body = body;
            this.dimension = dimension;
            this.anchor = anchor;
            this.taken = taken;
            this.takenYaw = takenYaw;
            this.construct = construct;
            this.light = light;
            this.distance = distance;
        }
    }

    /** A body held in place by a fixed constraint, and who pinned it. */
    private record Pin(UUID bearer, ResourceKey<Level> dimension,
            PhysicsConstraintHandle joint, boolean construct, int light) { }
    /** A let-go body's claim: who let it go and until which game tick. */
    private record Loose(UUID bearer, ResourceKey<Level> dimension,
            long until) { }

    private RingGrip() { }

    /** Take hold of the body at a point inside it. The anchor is checked
     * against the live body, so a forged id or anchor takes nothing. */
    public static void take(ServerPlayer player, UUID id, Vector3dc anchor) {
        RingState state = RingService.worn(player);
        // The ship-link toggle is tried before the config and wake checks, so it works even with
        // gripping disabled.
        if (state == null || linksShip(player, id, anchor)) return;
        if (!GLConfig.SERVER.grip().enabled() || !RingService.wake(player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        UUID ridden = RingRide.riding(player);
        if (ridden != null && !ridden.equals(id)) return;
        ServerSubLevel body = SableConstructs.subLevel(level, id);
        // The anchor is in the body's own frame. The containment test runs before logicalPose maps
        // it into the world as at.
        if (body == null || !anchor.isFinite()
                || Sable.HELPER.getContaining(level, anchor) != body) {
            return;
        }
        // A construct being designed or dissolved can't be gripped.
        SableConstructs.Info info = SableConstructs.info(body);
        if (info != null && (info.designing() || SableConstructs.dissolving(id))) {
            return;
        }
        if (standsOn(player, body)) {
            // A body underfoot is ridden rather than gripped.
            RingRide.ride(player, state, body);
            return;
        }
        LanternProfile profile = RingService.profile(player);
        float will = profile.willpower();
        Vector3d at = body.logicalPose()
                .transformPosition(new Vector3d(anchor));
        double distance = player.getEyePosition()
                .distanceTo(new Vec3(at.x, at.y, at.z));
        // Example: with a grip reach of 10, a point up to 14 away can be taken, but the carrying
        // distance is then clamped to [2, 10].
        if (distance > Willpower.gripReach(will) + REACH_SLACK) return;
        UUID holder = holder(id);
        // Another bearer's ride, hold or pin blocks taking. The bearer's own does not.
        if (holder != null && !holder.equals(player.getUUID())) return;
        boolean construct = info != null;
        if (RingRide.mode(id) == RingRide.Mode.FADING) return;
        // Weighted mass is mass times local gravity over 11, so a body too heavy here may be taken
        // where gravity is weaker.
        if (tooHeavy(player, body.getMassTracker().getMass(),
                weight(level, at))) return;
        // Example: with efficiency and config scale at 1, real matter costs 1.5 × 1.5 = 2.25 and a
        // construct 1.5.
        float cost = TAKE_COST * Willpower.efficiency(will)
                * matterCostFactor(construct) * costScale();
        // Every step below changes state, so all refusals have to come before this point.
        if (state.energy() < cost) return;
        // Any earlier hold is let go and this body's pin is freed before the new hold is stored,
        // so no old joint is left acting on it.
        release(player);
        unpin(id);
        RingRide.takeInHand(player, id);
        breakStaffLock(level, body, at, player);
        state.addEnergy(-cost);
        RingService.train(player, 0.02f);
        // Orientation and yaw are captured together, so aim starts out exactly at the taken
        // orientation.
        GRIPS.put(player.getUUID(), new Grip(id, level.dimension(),
                new Vector3d(anchor),
                new Quaterniond(body.logicalPose().orientation()),
                player.getYRot(), construct, light(player),
                Math.clamp(distance, NEAREST, Willpower.gripReach(will))));
        PhysicsPipeline pipeline = pipeline(level);
        if (pipeline != null) pipeline.wakeUp(body);
        double mass = body.getMassTracker().getMass();
        sound(level, at, GLSounds.GRIP_TAKE.get(), 0.9f, heftPitch(mass));
        broadcast(level);
        CorpsSounds.powerOn(player);
    }

    /** Toggles a ship link when the player stands on a non-construct body
     * they aren't riding. Returns whether the request was handled that
     * way. */
    private static boolean linksShip(ServerPlayer player, UUID id,
            Vector3dc anchor) {
        // Returns false unless a toggle happened, which lets take carry on.
        ServerLevel level = player.serverLevel();
        ServerSubLevel body = SableConstructs.subLevel(level, id);
        if (body == null || !anchor.isFinite()
                || Sable.HELPER.getContaining(level, anchor) != body
                || SableConstructs.info(body) != null) {
            return false;
        }
        if (RingRide.riding(player) != null || !standsOn(player, body)) {
            return false;
        }
        ShipLink.toggle(player, body);
        return true;
    }

    /** Frees a body from its pin, if it has one. */
    static void unpin(UUID id) {
        Pin pin = PINS.remove(id);
        if (pin != null) {
            remove(pin.joint());
        }
    }

    /** Breaks a physics staff lock on the body, with a burst of light. */
    static void breakStaffLock(ServerLevel level, ServerSubLevel body,
            Vector3dc at, ServerPlayer player) {
        PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
        if (!staff.isLocked(body)) return;
        staff.removeLock(body);
        LightFx.send(level, LightFx.Kind.BURST, new Vec3(at.x(), at.y(), at.z()),
                new Vec3(0.3, 0.4, 0.3), LightPowers.lightOf(player), 6f);
    }

    /** Take hold of a player or mob. */
    public static void takeEntity(ServerPlayer player, int id) {
        // The config check applies only when a ring is worn.
        if (RingService.worn(player) != null
                && !GLConfig.SERVER.grip().enabled()) return;
        if (RingRide.riding(player) != null) return;
        HeldEntities.take(player, id);
    }

    /** Let go of whatever is held; a let-go body keeps striking for a
     * while. */
    public static void release(ServerPlayer player) {
        // Only one thing is let go per call, in this order: a ride, then held entities, then the
        // held body.
        unwind(player);
        if (RingRide.letGo(player)) return;
        if (HeldEntities.release(player)) return;
        Grip grip = GRIPS.remove(player.getUUID());
        if (grip == null) return;
        // If that dimension isn't loaded, letGo still removes the joint but records no let-go
        // claim.
        ServerLevel level = levelOf(player, grip.dimension);
        letGo(level, grip, player.getUUID());
        ServerSubLevel body = level != null
                ? SableConstructs.subLevel(level, grip.body) : null;
        if (body != null) {
            sound(level, held(body, grip), GLSounds.GRIP_RELEASE.get(), 0.6f, 1f);
        }
        if (level != null) broadcast(level);
    }

    /** Hurl the held body along the look direction, boosted by any wind
     * charge. */
    public static void hurl(ServerPlayer player) {
        if (RingRide.riding(player) != null) return;
        if (HeldEntities.hurl(player)) return;
        // The boost is read before the wind is cleared below. It multiplies both cost and speed,
        // and reaches 1.5 after 16 ticks of charging.
        double boost = windBoost(player);
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null) return;
        RingState state = RingService.worn(player);
        ServerLevel level = player.serverLevel();
        ServerSubLevel body = level.dimension() == grip.dimension
                ? SableConstructs.subLevel(level, grip.body) : null;
        PhysicsPipeline pipeline = pipeline(level);
        // With anything missing, the hurl becomes a plain release.
        if (state == null || body == null || pipeline == null) {
            release(player);
            return;
        }
        LanternProfile profile = RingService.profile(player);
        float will = profile.willpower();
        double mass = body.getMassTracker().getMass();
        float cost = (HURL_COST + HURL_COST_PER_MASS * (float) mass)
                * Willpower.efficiency(will) * matterCostFactor(grip.construct)
                * (float) boost * costScale();
        // Short on energy, the body is dropped as a let-go body instead of hurled.
        if (state.energy() < cost) {
            release(player);
            return;
        }
        state.addEnergy(-cost);
        RingService.train(player, 0.03f);
        clearWind(player);
        // The hold and its joint go before the impulse, so the next physics step doesn't pull the
        // body back.
        GRIPS.remove(player.getUUID());
        letGo(level, grip, player.getUUID());
        Vec3 look = player.getLookAngle();
        double speed = hurlSpeed(mass, player) * boost;
        // The velocity is added to what the body already has.
        pipeline.addLinearAndAngularVelocity(body,
                new Vector3d(look.x, look.y, look.z).mul(speed),
                JOMLConversion.ZERO);
        pipeline.wakeUp(body);
        Vector3d at = held(body, grip);
        sound(level, at, GLSounds.GRIP_HURL.get(), 1f, heftPitch(mass));
        RingService.sendEvent(player, RingEventType.GRIP_HURLED);
        broadcast(level);
    }

    /** Pin what is held in place, up to the bearer's pin limit. */
    public static void pin(ServerPlayer player) {
        unwind(player);
        if (!GLConfig.SERVER.grip().pinning()) return;
        int most = maxPins(RingService.profile(player).willpower());
        if (RingRide.riding(player) != null) return;
        if (HeldEntities.pin(player, most)) return;
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null) return;
        ServerLevel level = player.serverLevel();
        ServerSubLevel body = level.dimension() == grip.dimension
                ? SableConstructs.subLevel(level, grip.body) : null;
        PhysicsPipeline pipeline = pipeline(level);
        if (body == null || pipeline == null) {
            release(player);
            return;
        }
        // Pinned bodies and pinned entities share one limit. At the limit the body simply stays
        // held.
        if (pins(player).size() + HeldEntities.pinCount(player) >= most) {
            return;
        }
        GRIPS.remove(player.getUUID());
        // The motor joint is removed before the fixed one is added, so the two never act together.
        remove(grip.joint);
        grip.joint = null;
        Pose3dc pose = body.logicalPose();
        // Velocity is cleared so the body stays in the pose it is fixed in.
        pipeline.resetVelocity(body);
        PhysicsConstraintHandle joint = pipeline.addConstraint(null, body,
                new FixedConstraintConfiguration(
                        new Vector3d(pose.position()),
                        new Vector3d(pose.rotationPoint()),
                        new Quaterniond(pose.orientation())));
        if (joint != null) {
            PINS.put(grip.body, new Pin(player.getUUID(),
                    level.dimension(), joint, grip.construct, grip.light));
            // A pinned body no longer strikes as a let-go one.
            LOOSE.remove(grip.body);
            sound(level, held(body, grip), GLSounds.GRIP_PIN.get(), 0.9f,
                    heftPitch(body.getMassTracker().getMass()));
        } else {
            // If no constraint could be made, the body is let go with a let-go claim.
            letGo(level, grip, player.getUUID());
        }
        broadcast(level);
    }

    /** Start, refresh or stop winding up a throw. Winding costs nothing
     * until the throw. */
    public static void wind(ServerPlayer player, boolean on) {
        if (!on) {
            unwind(player);
            return;
        }
        if (!canWind(player, RingService.worn(player))) return;
        long now = player.serverLevel().getGameTime();
        long[] wind = WINDS.get(player.getUUID());
        // A refresh moves only the last-refresh tick. The start tick stays, so draw and charge
        // keep building.
        if (wind != null) {
            wind[1] = now;
            return;
        }
        // The broadcast lets clients mark the hold as wound.
        WINDS.put(player.getUUID(), new long[] { now, now });
        broadcast(player.serverLevel());
    }

    private static boolean canWind(ServerPlayer player,
            @Nullable RingState state) {
        // && binds tighter than ||, so the last test is a held body, or held entities that can be
        // hurled.
        return state != null && state.power().isOn()
                && RingRide.riding(player) == null
                && RingService.profile(player).building() < 0
                && (GRIPS.containsKey(player.getUUID())
                || HeldEntities.holds(player) && HeldEntities.canHurl(player));
    }

    /** Ends a wind and tells the level. */
    static void unwind(ServerPlayer player) {
        if (WINDS.remove(player.getUUID()) != null) {
            broadcast(player.serverLevel());
        }
    }

    /** Ends a wind without telling the level. */
    static void clearWind(ServerPlayer player) {
        WINDS.remove(player.getUUID());
    }

    /** Whether this bearer is winding up a throw. */
    public static boolean winding(ServerPlayer player) {
        return WINDS.containsKey(player.getUUID());
    }

    /** Ticks since this bearer began winding, or -1 when not winding. */
    private static long windTicks(ServerPlayer player) {
        long[] wind = WINDS.get(player.getUUID());
        // Clamped at 0, so a game time behind the start counts as just begun.
        return wind == null ? -1
                : Math.max(0, player.serverLevel().getGameTime() - wind[0]);
    }

    /** The fraction of a wind's draw done: 0 with none, 1 once drawn. */
    public static double windDrawAmount(long ticks) {
        // Example: after 3 ticks, t = 3/7 ≈ 0.43, eased to about 0.39.
        return ticks < 0 ? 0
                : smoothstep((double) ticks / WIND_DRAW_TICKS);
    }

    /** The fraction of a wind's charge done: 0 with none, 1 once fully
     * charged. */
    public static double windCharge(long ticks) {
        // Example: 8 ticks give t = 0.5 and a charge of 0.5, so windBoost is 1.25.
        return ticks < 0 ? 0
                : smoothstep((double) ticks / WIND_CHARGE_TICKS);
    }

    /** Multiplier a wind gives the next throw's speed and cost: 1 for
     * none. */
    public static double windBoost(ServerPlayer player) {
        return 1.0 + WIND_BOOST * windCharge(windTicks(player));
    }

    /** The hand point moved by the bearer's current draw: pulled toward
     * the eye, lowered and shifted toward the main hand. */
    static Vector3d applyDrawBack(ServerPlayer bearer, Vector3d goal,
                                  Vec3 eye) {
        double w = windDrawAmount(windTicks(bearer));
        if (w <= 0) return goal;
        return applyDrawBack(goal, eye.x, eye.y, eye.z,
                bearer.getYRot(),
                bearer.getMainArm() == HumanoidArm.RIGHT ? 1 : -1, w);
    }

    /** The drawn hand point for a draw amount {@code w}; {@code side} is
     * +1 for a right main hand and -1 for a left one. Mutates and returns
     * {@code goal}. */
    static Vector3d applyDrawBack(Vector3d goal, double eyeX, double eyeY,
                                  double eyeZ, float yaw, double side,
                                  double w) {
        // (−cos yaw, 0, −sin yaw) is the bearer's horizontal right, so side +1 shifts toward a
        // right main hand. At full draw (w = 1), a goal 10 ahead of the eye ends up 7 ahead, 0.6
        // to the side and 0.25 lower.
        double turn = Math.toRadians(yaw);
        double aside = WIND_SIDE_OFFSET * w * side;
        return goal.sub(eyeX, eyeY, eyeZ)
                .mul(1 - WIND_PULL_IN * w)
                .add(eyeX, eyeY, eyeZ)
                .add(-Math.cos(turn) * aside, -WIND_DROP * w,
                        -Math.sin(turn) * aside);
    }

    /** Smoothstep easing of {@code t} clamped to [0, 1]. */
    private static double smoothstep(double t) {
        // This is 3c² − 2c³: 0 at 0, 0.5 at 0.5, 1 at 1, and flat at both ends.
        double c = Math.clamp(t, 0.0, 1.0);
        return c * c * (3.0 - 2.0 * c);
    }

    /** Set how far from the eye the held body is carried. */
    public static void reach(ServerPlayer player, double distance) {
        // Non-finite distances are ignored. Held entities take the request before a held body.
        if (!Double.isFinite(distance) || RingRide.riding(player) != null
                || HeldEntities.reach(player, distance)) return;
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null) return;
        grip.distance = Math.clamp(distance, NEAREST,
                Willpower.gripReach(RingService.profile(player).willpower()));
    }

    /** Turn whatever is held by the given degrees, each clamped to
     * {@link #MAX_TURN}. */
    public static void spin(ServerPlayer player, double up, double right,
                            double forward) {
        if (!Double.isFinite(up) || !Double.isFinite(right)
                || !Double.isFinite(forward)) return;
        // A ride takes the request and uses only the up turn.
        if (RingRide.turn(player, up)) return;
        Quaterniond turn = turnRotation(player.getYRot(), player.getXRot(),
                Math.clamp(up, -MAX_TURN, MAX_TURN),
                Math.clamp(right, -MAX_TURN, MAX_TURN),
                Math.clamp(forward, -MAX_TURN, MAX_TURN));
        if (HeldEntities.spin(player, turn)) return;
        Grip grip = GRIPS.get(player.getUUID());
        if (grip != null) twist(grip.twist, grip.takenYaw, player.getYRot(),
                turn);
    }

    /** The rotation a turn request asks for: yaw about world up, pitch
     * about the player's horizontal right, and roll about the look
     * ray. */
    public static Quaterniond turnRotation(float yaw, float pitch, double up,
                                           double right, double forward) {
        double y = Math.toRadians(yaw);
        Vec3 look = Vec3.directionFromRotation(pitch, yaw);
        // The products apply right to left. The yaw turn about world up comes first, then pitch
        // about the horizontal right axis (−cos yaw, 0, −sin yaw), then roll about the look ray.
        // At yaw 0 the look is along +Z and that right axis is −X.
        return new Quaterniond().rotationAxis(Math.toRadians(forward),
                        look.x, look.y, look.z)
                .mul(new Quaterniond().rotationAxis(Math.toRadians(right),
                        -Math.cos(y), 0, -Math.sin(y)))
                .mul(new Quaterniond().rotationAxis(Math.toRadians(up),
                        0, 1, 0));
    }

    /** Fold a world rotation into the accumulated twist, expressed in the
     * frame the body was taken in. */
    static void twist(Quaterniond twist, float takenYaw, float yaw,
                      Quaterniond turn) {
        Quaterniond facing = new Quaterniond()
                .rotateY(Math.toRadians(takenYaw - yaw));
        // The world turn is conjugated by the yaw rotation between taking hold and now, so it is
        // stored in the taken frame. aim applies that same yaw rotation outside the twist, so the
        // stored turn comes back out as the requested world turn applied on top of the current
        // aim. Normalizing keeps repeated products from drifting off unit length.
        twist.premul(new Quaterniond(facing).conjugate().mul(turn)
                .mul(facing)).normalize();
    }

    /** Let go of everything: holds, held entities and pins. */
    public static void releaseAll(ServerPlayer player) {
        MOVING.remove(player.getUUID());
        LAST_SENT.remove(player.getUUID());
        unwind(player);
        // release would hand the call to RingRide.letGo first, so it is skipped while riding and
        // the ride is kept.
        if (RingRide.riding(player) == null) release(player);
        HeldEntities.releaseAll(player);
        unpinAll(player);
    }

    /** Removes every pin of this bearer. */
    private static void unpinAll(ServerPlayer player) {
        // pins returns a new list, so PINS can be changed inside the loop.
        List<UUID> pinned = pins(player);
        if (pinned.isEmpty()) return;
        Set<ResourceKey<Level>> changed = new HashSet<>();
        for (UUID id : pinned) {
            Pin pin = PINS.remove(id);
            remove(pin.joint());
            changed.add(pin.dimension());
            ServerLevel level = levelOf(player, pin.dimension());
            ServerSubLevel body = level != null
                    ? SableConstructs.subLevel(level, id) : null;
            PhysicsPipeline pipeline = level != null
                    ? pipeline(level) : null;
            if (body != null && pipeline != null) pipeline.wakeUp(body);
        }
        // Each affected level is told once.
        for (ResourceKey<Level> dimension : changed) {
            ServerLevel level = levelOf(player, dimension);
            if (level != null) broadcast(level);
        }
    }

    /** Releases a hold left in another dimension, held entities left
     * behind, and every pin. */
    public static void releaseLeftBehind(ServerPlayer player) {
        Grip grip = GRIPS.get(player.getUUID());
        if (grip != null && grip.dimension != player.level().dimension()
                && RingRide.riding(player) == null) {
            release(player);
        }
        HeldEntities.releaseLeftBehind(player);
        // Every pin ends, including those in the bearer's current dimension.
        unpinAll(player);
    }

    /** Bodies moved to another dimension: holds whose bearer is there are
     * rebuilt on the copies, other holds and all pins on them end, and
     * let-go claims follow the copies. */
    public static void carried(ServerLevel from, ServerLevel to,
                               Map<UUID, ServerSubLevel> moved,
                               Map<UUID, Vec3i> offsets) {
        boolean any = false;
        Iterator<Map.Entry<UUID, Grip>> it = GRIPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Grip> entry = it.next();
            Grip grip = entry.getValue();
            // Only holds whose body was in the source level and was moved are touched.
            ServerSubLevel copy = grip.dimension == from.dimension()
                    ? moved.get(grip.body) : null;
            if (copy == null) continue;
            any = true;
            remove(grip.joint);
            grip.joint = null;
            ServerPlayer bearer = to.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            // A bearer not in the destination loses the hold outright, with no let-go claim.
            if (bearer == null || bearer.level() != to) {
                it.remove();
                continue;
            }
            // The copy's coordinates differ by this offset. A body with no entry is taken as
            // unshifted.
            Vec3i offset = offsets.getOrDefault(grip.body, Vec3i.ZERO);
            Vector3d anchor = new Vector3d(grip.anchor)
                    .add(offset.getX(), offset.getY(), offset.getZ());
            // The new hold starts from the copy's orientation and the bearer's current yaw, with a
            // fresh twist and strain. Distance, kind and light carry over.
            entry.setValue(new Grip(copy.getUniqueId(),
                    to.dimension(), anchor,
                    new Quaterniond(copy.logicalPose().orientation()),
                    bearer.getYRot(), grip.construct, grip.light,
                    grip.distance));
            // Keeps the move between dimensions from being measured as travel or a teleport.
            MOVING.remove(entry.getKey());
        }
        for (Map.Entry<UUID, ServerSubLevel> entry : moved.entrySet()) {
            Pin pin = PINS.remove(entry.getKey());
            if (pin != null) {
                remove(pin.joint());
                any = true;
            }
            // A let-go claim moves to the copy's id and keeps its expiry.
            Loose loose = LOOSE.remove(entry.getKey());
            if (loose != null) {
                LOOSE.put(entry.getValue().getUniqueId(),
                        new Loose(loose.bearer(), to.dimension(),
                                loose.until()));
            }
            HITS.remove(entry.getKey());
        }
        // Levels are told only when a hold or pin changed.
        if (!any) return;
        broadcast(from);
        broadcast(to);
    }

    /** Forget the bearer's last position, so the next move isn't read as
     * a teleport. */
    static void resetMoveTracking(UUID bearer) {
        MOVING.remove(bearer);
    }

    /** Drops all state. */
    public static void clear() {
        HeldEntities.clear();
        RingRide.clear();
        GRIPS.clear();
        PINS.clear();
        LOOSE.clear();
        HITS.clear();
        LAST_SENT.clear();
        MOVING.clear();
        WINDS.clear();
    }

    public static Optional<UUID> held(ServerPlayer player) {
        Grip grip = GRIPS.get(player.getUUID());
        return grip != null ? Optional.of(grip.body) : Optional.empty();
    }

    /** Advances a hold's strain from its load and how far the body trails
     * beyond the bearer's own travel. Returns true when the grip
     * slips. */
    static boolean feel(ServerPlayer bearer, @Nullable RingState state,
                        GripStrain feel, double load, double trail) {
        // With no ring state nothing is recorded and the grip never slips.
        if (state == null) return false;
        double[] moving = MOVING.get(bearer.getUUID());
        // The allowed trail is twice the bearer's travel over their last tick, and none before a
        // move is recorded. Example: the bearer moved 0.5 last tick and the body sits 1.5 from the
        // hand point, so 1.5 − 2 × 0.5 = 0.5 counts as behind.
        double behind = Math.max(0,
                trail - FOLLOW_TICKS * (moving != null ? moving[3] : 0));
        feel.load(load);
        return feel.tick(GripStrain.strain(load, behind, state.resolve(),
                state.energyLevel()), state.resolve());
    }

    /** Records the bearer's travel since last seen; returns true when it
     * was a teleport of more than 150 blocks. */
    private static boolean moved(ServerPlayer player) {
        double[] was = MOVING.get(player.getUUID());
        double moved = was == null ? 0 : player.position().distanceTo(
                new Vec3(was[0], was[1], was[2]));
        // A jump of more than 150 blocks counts as a teleport. Its distance is stored as zero
        // travel, so it grants no trailing allowance on the next tick. With no earlier record the
        // travel is also zero.
        boolean leapt = moved > 150;
        MOVING.put(player.getUUID(), new double[] {
                player.getX(), player.getY(), player.getZ(),
                leapt ? 0 : moved });
        return leapt;
    }

    /** Sends the bearer's strain to them and their trackers when it is
     * due, or at full strain when forced. */
    static void sendStrain(ServerPlayer bearer, GripStrain feel,
                           boolean forced) {
        // A forced send reports full strain and slip, 255 each.
        int strain = forced ? 255 : GripStrain.quantize(feel.strain());
        int slip = forced ? 255 : GripStrain.quantize(feel.slip());
        int load = GripStrain.quantizeLoad(feel.load());
        long now = bearer.level().getGameTime();
        long[] told = LAST_SENT.get(bearer.getUUID());
        // Before any send, the previous values are −1 and the elapsed time is 0.
        if (!GripStrain.tell(
                told != null ? (int) told[0] : -1,
                told != null ? (int) told[1] : -1,
                told != null ? (int) told[3] : 0,
                strain, slip, load, told != null ? now - told[2]
                        : 0, forced)) {
            return;
        }
        // Layout is strain, slip, game time, load; told and onStartTracking read it.
        LAST_SENT.put(bearer.getUUID(), new long[] { strain, slip, now, load });
        GripStrainPayload payload = new GripStrainPayload(bearer.getId(),
                (byte) strain, (byte) slip, (byte) load);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(bearer, payload);
    }

    /** The grip slipped: tell the bearer and play the snap. */
    static void slipped(ServerPlayer bearer, GripStrain feel, Vector3dc at) {
        sendStrain(bearer, feel, true);
        RingService.sendEvent(bearer, RingEventType.GRIP_SLIPPED);
        sound(bearer.serverLevel(), at, GLSounds.GRIP_SNAP.get(), 1f, 1f);
    }

    /** The strain and slip last sent for a bearer, or null if none was
     * sent. */
    @Nullable
    public static int[] told(ServerPlayer bearer) {
        long[] told = LAST_SENT.get(bearer.getUUID());
        return told == null ? null
                : new int[] { (int) told[0], (int) told[1] };
    }

    /** Anything at all held. */
    public static boolean holdsAnything(ServerPlayer player) {
        return GRIPS.containsKey(player.getUUID())
                || !pins(player).isEmpty()
                || HeldEntities.holdsAny(player)
                || RingRide.flies(player);
    }

    /** The carrying distance of the held body or entity. */
    public static double distance(ServerPlayer player) {
        Grip grip = GRIPS.get(player.getUUID());
        return grip != null ? grip.distance : HeldEntities.distance(player);
    }

    /** Pinned by anyone. */
    public static boolean pinned(UUID body) {
        return PINS.containsKey(body);
    }

    /** The ids a bearer has pinned. */
    public static List<UUID> pins(ServerPlayer player) {
        List<UUID> pinned = new ArrayList<>();
        for (Map.Entry<UUID, Pin> entry : PINS.entrySet()) {
            if (entry.getValue().bearer().equals(player.getUUID())) {
                pinned.add(entry.getKey());
            }
        }
        return pinned;
    }

    /** Who flies, grips or pinned the body, or null. */
    @Nullable
    public static UUID holder(UUID body) {
        // A flier comes first, then a gripper, then a pinner. GRIPS is keyed by bearer, so it has
        // to be scanned.
        UUID flier = RingRide.flier(body);
        if (flier != null) return flier;
        for (Map.Entry<UUID, Grip> entry : GRIPS.entrySet()) {
            if (entry.getValue().body.equals(body)) return entry.getKey();
        }
        Pin pin = PINS.get(body);
        return pin != null ? pin.bearer() : null;
    }

    /** Pins allowed at once: one, plus one per forty willpower. */
    public static int maxPins(float will) {
        // Willpower 0 or 39 gives 1 pin, 40 gives 2, 85 gives 3.
        return 1 + (int) (will / 40f);
    }

    /** Hurl speed: full up to the grip strength's mass, reduced in
     * proportion beyond it. */
    public static double hurlSpeed(double mass, float will) {
        // Example: grip strength 20 and mass 40 give half the full speed. The 0.001 floor keeps a
        // zero mass from dividing by zero.
        return Willpower.hurlSpeed(will)
                * Math.min(1.0, Willpower.gripStrength(will)
                / Math.max(mass, 0.001));
    }

    /** {@link #hurlSpeed(double, float)} using the bearer's lift force. */
    public static double hurlSpeed(double mass, ServerPlayer player) {
        return Willpower.hurlSpeed(RingService.profile(player).willpower())
                * Math.min(1.0, liftForce(player) / Math.max(mass, 0.001));
    }

    /** Motor force of a hold: strength × gravity × headroom. */
    public static double force(float will) {
        // Example: strength 10 gives 10 × 11 × 2.5 = 275.
        return Willpower.gripStrength(will) * GRAVITY * HEADROOM;
    }

    /** {@link #force(float)} using the bearer's lift force. */
    public static double force(ServerPlayer player) {
        return liftForce(player) * GRAVITY * HEADROOM;
    }

    /** The heaviest weighted mass that can be taken. */
    public static double most(float will) {
        // Example: strength 10 lets a weighted mass of 25 be taken.
        return Willpower.gripStrength(will) * HEADROOM;
    }

    /** {@link #most(float)} using the bearer's lift force. */
    public static double most(ServerPlayer player) {
        return liftForce(player) * HEADROOM;
    }

    /** Grip strength from willpower, times the ring's factor. */
    public static double liftForce(ServerPlayer player) {
        return Willpower.gripStrength(RingService.profile(player)
                .willpower()) * RingPotency.ring(player);
    }

    /** Whether a body's weighted mass is past {@link #most}. */
    static boolean tooHeavy(ServerPlayer player, double mass,
                            double weight) {
        // Example: mass 30 at reference gravity is too heavy for a limit of 25. At half gravity it
        // weighs 15 and passes.
        return mass * weight > most(player);
    }

    /** Mass factor for impacts, clamped to [0.5, 2]. */
    private static double heft(double mass) {
        // Mass 8 gives 1, mass 2 or less gives 0.5, and mass 32 or more gives 2.
        return Math.clamp(Math.sqrt(mass / 8), 0.5, 2.0);
    }

    /** Damage for a closing speed: nothing below the threshold, then
     * about 0.9 per m/s past it, heft-scaled and capped, times the
     * configured scale. */
    public static float impactDamage(double speed, double mass) {
        if (speed < MIN_IMPACT_SPEED) return 0f;
        // Example: speed 10 and mass 8 deal (10 − 5 + 1) × 0.9 × 1 = 5.4. The cap of 24 applies
        // before the config scale. A speed of exactly 5 already deals 0.9 × heft.
        return (float) Math.min(MAX_IMPACT_DAMAGE,
                (speed - MIN_IMPACT_SPEED + 1) * 0.9 * heft(mass))
                * GLConfig.SERVER.grip().impactDamage();
    }

    /** Knockback for a closing speed. */
    public static double impactPush(double speed, double mass) {
        // Example: speed 10 and mass 8 give 0.5.
        return Math.clamp(speed * 0.05 * heft(mass), 0.3, 2.5);
    }

    /** The load of a held body, or else of held entities. */
    public static float towLoad(ServerPlayer player) {
        return GRIPS.containsKey(player.getUUID()) ? strain(player)
                : HeldEntities.strain(player);
    }

    /** Gravity at a position: the dimension's own, reduced by the share
     * Cosmonautics takes away. */
    public static Vector3d gravity(Level level, Vector3dc at) {
        // With gravityTaken at 1, no gravity is left.
        return DimensionPhysicsData.getGravity(level, at, new Vector3d())
                .mul(1.0 - Cosmonautics.gravityTaken(
                        level, at.y()));
    }

    /** The held body's weighted mass as a fraction of {@link #most}; with
     * no body held, the strain of held entities and riding. */
    public static float strain(ServerPlayer player) {
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null) return HeldEntities.strain(player) + RingRide.strain(player);
        ServerLevel level = levelOf(player, grip.dimension);
        ServerSubLevel body = level != null
                ? SableConstructs.subLevel(level, grip.body) : null;
        if (body == null) return 0f;
        return (float) (body.getMassTracker().getMass()
                * weight(level, body.logicalPose().position())
                / most(player));
    }

    /** {@link #gravity}'s magnitude over {@link #GRAVITY}. */
    public static double weight(Level level, Vector3dc at) {
        // Example: gravity 5.5 gives 0.5. With no gravity every body weighs 0, and none is too
        // heavy.
        return gravity(level, at).length() / GRAVITY;
    }

    /** The motor target that holds a body at {@code mark}: raised against
     * gravity by the spring's sag. */
    static Vector3d settled(Level level, Vector3dc mark) {
        // The target is offset by −gravity / PULL_STIFFNESS, so the linear spring's sag under
        // gravity brings the body onto the mark. With gravity (0, −11, 0) the target sits 11 / 70
        // ≈ 0.157 above the mark.
        return gravity(level, mark).div(-PULL_STIFFNESS).add(mark);
    }

    /**
     * Order matters here: config switches, teleports and power loss drop holds before upkeep is
     * added up, so nothing dropped this tick is charged.
     */
    static void tick(ServerPlayer player, RingState state) {
        long[] wind = WINDS.get(player.getUUID());
        // A wind ends WIND_TIMEOUT ticks after its last refresh, or as soon as winding is no
        // longer possible.
        if (wind != null
                && (player.serverLevel().getGameTime() - wind[1]
                > WIND_TIMEOUT || !canWind(player, state))) {
            unwind(player);
        }
        Grip grip = GRIPS.get(player.getUUID());
        // Skips building a list when no pins exist at all.
        List<UUID> pinned = PINS.isEmpty() ? List.of() : pins(player);
        boolean entities = HeldEntities.holdsAny(player);
        // Gripping disabled in the config: drop everything.
        if (!GLConfig.SERVER.grip().enabled()
                && (grip != null || !pinned.isEmpty() || entities
                || RingRide.riding(player) != null)) {
            RingRide.letGo(player);
            releaseAll(player);
            return;
        }
        // Pinning disabled in the config: drop every pin.
        if (!GLConfig.SERVER.grip().pinning()
                && (!pinned.isEmpty() || HeldEntities.pinCount(player) > 0)) {
            unpinAll(player);
            HeldEntities.unpinAll(player);
            pinned = List.of();
            entities = HeldEntities.holdsAny(player);
        }
        // With nothing held, movement and strain tracking are dropped, so the next hold starts
        // fresh.
        if (grip == null && pinned.isEmpty() && !entities) {
            MOVING.remove(player.getUUID());
            LAST_SENT.remove(player.getUUID());
            return;
        }
        if (entities) {
            HeldEntities.releaseDisallowed(player);
            HeldEntities.unpinBarred(player);
        }
        // A teleport drops what is held.
        if (moved(player) && (grip != null || HeldEntities.holds(player))) {
            release(player);
            grip = null;
        }
        if (!state.power().isOn()) {
            releaseAll(player);
            return;
        }
        float will = RingService.profile(player).willpower();
        float perSecond = entities ? HeldEntities.upkeep(player) : 0;
        // Holding only pins clears the last sent strain, so it is resent in full when a hold
        // begins.
        if (grip == null && !HeldEntities.holds(player)) {
            LAST_SENT.remove(player.getUUID());
        }
        if (grip != null) {
            ServerLevel level = player.serverLevel();
            ServerSubLevel body = level.dimension() == grip.dimension
                    ? SableConstructs.subLevel(level, grip.body) : null;
            // A vanished or dissolving body ends the hold with no let-go claim and no sound.
            if (body == null || SableConstructs.dissolving(grip.body)) {
                // The body is gone: drop the hold and tell the level.
                GRIPS.remove(player.getUUID());
                remove(grip.joint);
                ServerLevel was = levelOf(player, grip.dimension);
                if (was != null) broadcast(was);
            } else if (standsOn(player, body)) {
                // Standing on the held body ends the hold.
                release(player);
            } else {
                double mass = body.getMassTracker().getMass();
                perSecond += (HOLD_COST_PER_SECOND + HOLD_COST_PER_MASS
                        * (float) mass)
                        * matterCostFactor(grip.construct);
                Vector3d held = body.logicalPose()
                        .transformPosition(new Vector3d(grip.anchor));
                // A load of 1 means the body is at the limit for taking hold.
                double load = mass * weight(level, held) / most(player);
                // Trail is measured to this tick's hand point (partial 1).
                if (feel(player, state, grip.feel, load,
                        held.distance(goal(player, grip, 1.0)))) {
                    slipped(player, grip.feel, held);
                    release(player);
                } else {
                    sendStrain(player, grip.feel, false);
                }
            }
        }
        // Pins in other dimensions are still charged while their body exists.
        for (UUID id : pinned) {
            Pin pin = PINS.get(id);
            ServerLevel level = levelOf(player, pin.dimension());
            ServerSubLevel body = level != null
                    ? SableConstructs.subLevel(level, id) : null;
            if (body != null && !SableConstructs.dissolving(id)) {
                perSecond += (PIN_COST_PER_SECOND + PIN_COST_PER_MASS
                        * (float) body.getMassTracker().getMass())
                        * matterCostFactor(pin.construct());
                continue;
            }
            // The pinned body is gone: drop the pin.
            PINS.remove(id);
            remove(pin.joint());
            if (level != null) {
                broadcast(level);
            }
        }
        // Upkeep is summed per second and charged per tick, hence the division by 20. A
        // real-matter hold of mass 100 costs (0.2 + 0.004 × 100) × 1.5 = 0.9 per second, or 0.045
        // per tick, before efficiency, the config scale and the ring's drain factor.
        float cost = perSecond / 20f * Willpower.efficiency(will)
                * costScale() * RingPotency.drain(player)
                ;
        // A total of zero, for example with a zero config scale, charges nothing.
        if (cost <= 0) return;
        // With too little energy nothing is charged, and every hold, held entity and pin is
        // dropped.
        if (state.energy() < cost) {
            // Out of energy: let go of everything.
            releaseAll(player);
            return;
        }
        state.addEnergy(-cost);
    }

    @SubscribeEvent
    static void onPhysicsStep(ForgeSablePrePhysicsTickEvent event) {
        if (GRIPS.isEmpty()) return;
        SubLevelPhysicsSystem system = event.getPhysicsSystem();
        ServerLevel level = system.getLevel();
        for (Map.Entry<UUID, Grip> entry : GRIPS.entrySet()) {
            Grip grip = entry.getValue();
            if (grip.dimension != level.dimension()) continue;
            ServerPlayer bearer = level.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            ServerSubLevel body = SableConstructs.subLevel(level, grip.body);
            // A skipped entry leaves whatever joint the previous step built in place.
            if (bearer == null || body == null) continue;
            pull(system, bearer, grip, body);
        }
    }

    /**
     * Runs each physics step for each hold in this level. The old joint goes first, so if
     * addConstraint returns null the body has no joint until the next step.
     */
    private static void pull(SubLevelPhysicsSystem system,
            ServerPlayer bearer, Grip grip, ServerSubLevel body) {
        // The joint is rebuilt every physics step with fresh targets.
        remove(grip.joint);
        grip.joint = null;
        PhysicsPipeline pipeline = system.getPipeline();
        pipeline.wakeUp(body);
        // The partial tick interpolates the bearer's eye and rotation between game ticks.
        double partial = system.getPartialPhysicsTick();
        final Quaterniond aim = aim(bearer, grip, partial);
        PhysicsConstraintHandle joint = pipeline.addConstraint(null, body,
                new FreeConstraintConfiguration(
                        JOMLConversion.ZERO,
                        grip.anchor,
                        aim));
        if (joint == null) return;
        grip.joint = joint;
        // The pull is scaled by the hold factor from the grip's strain state.
        double force = force(bearer) * grip.feel.hold();
        // Angular motors scale with the body's size, so larger bodies
        // get proportionally more torque.
        for (ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR) {
            // Example: a 4 × 2 × 4 box has a diagonal of 6 and a reach of 3, so each angular motor
            // may use three times the linear force.
            joint.setMotor(axis, 0, TURN_STIFFNESS, TURN_DAMPING,
                    true, force * reach(body));
        }
        // Linear targets are in the joint's rotated frame.
        Vector3d goal = aim.transformInverse(settled(system.getLevel(),
                goal(bearer, grip, partial)));
        joint.setMotor(ConstraintJointAxis.LINEAR_X,
                goal.x, PULL_STIFFNESS, PULL_DAMPING, true, force);
        joint.setMotor(ConstraintJointAxis.LINEAR_Y,
                goal.y, PULL_STIFFNESS, PULL_DAMPING, true, force);
        joint.setMotor(ConstraintJointAxis.LINEAR_Z,
                goal.z, PULL_STIFFNESS, PULL_DAMPING, true, force);
    }

    /** Half the diagonal of the body's bounding box, at least 1. */
    static double reach(ServerSubLevel body) {
        BoundingBox3dc box = body.boundingBox();
        double x = box.maxX() - box.minX();
        double y = box.maxY() - box.minY();
        double z = box.maxZ() - box.minZ();
        double reach = 0.5 * Math.sqrt(x * x + y * y + z * z);
        // Example: a 2 × 2 × 1 box has a diagonal of 3 and a reach of 1.5.
        return Double.isFinite(reach) ? Math.max(1.0, reach) : 1.0;
    }

    /** The hand point: the carrying distance along the look, moved by any
     * draw. */
    private static Vector3d goal(ServerPlayer bearer, Grip grip,
                                 double partial) {
        Vec3 eye = bearer.getEyePosition((float) partial);
        Vec3 look = Vec3.directionFromRotation(
                Mth.lerp((float) partial, bearer.xRotO, bearer.getXRot()),
                Mth.rotLerp((float) partial, bearer.yRotO, bearer.getYRot()));
        return applyDrawBack(bearer, new Vector3d(eye.x, eye.y, eye.z)
                .add(look.x * grip.distance, look.y * grip.distance,
                        look.z * grip.distance), eye);
    }

    private static Quaterniond aim(ServerPlayer bearer, Grip grip,
                                   double partial) {
        float yaw = Mth.rotLerp((float) partial, bearer.yRotO, bearer.getYRot());
        // The taken orientation, twisted, then turned by how far the
        // bearer's yaw moved since taking hold.
        return new Quaterniond().rotateY(Math.toRadians(grip.takenYaw - yaw))
                .mul(grip.twist).mul(grip.taken);
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        // Nothing can strike, so every cooldown is dropped.
        if (GRIPS.isEmpty() && LOOSE.isEmpty() && RingRide.isEmpty()) {
            HITS.clear();
            return;
        }
        MinecraftServer server = event.getServer();
        // These are the bodies that may strike this tick; hit cooldowns are kept only for them.
        Set<UUID> moving = new HashSet<>();
        for (Map.Entry<UUID, Grip> entry : GRIPS.entrySet()) {
            Grip grip = entry.getValue();
            ServerLevel level = server.getLevel(grip.dimension);
            ServerSubLevel body = level != null
                    ? SableConstructs.subLevel(level, grip.body) : null;
            if (body == null) continue;
            moving.add(grip.body);
            // Held bodies strike with no sweep.
            strike(level, body, entry.getKey());
        }
        Iterator<Map.Entry<UUID, Loose>> it = LOOSE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Loose> entry = it.next();
            ServerLevel level = server.getLevel(entry.getValue().dimension());
            ServerSubLevel body = level != null
                    ? SableConstructs.subLevel(level, entry.getKey()) : null;
            // A claim lasts through its until tick, and ends after that or when the body is gone.
            if (body != null && level.getGameTime() <= entry.getValue().until()) {
                moving.add(entry.getKey());
                strike(level, body, entry.getValue().bearer());
                continue;
            }
            it.remove();
        }
        RingRide.strike(server, moving);
        HITS.keySet().retainAll(moving);
    }

    static void strike(ServerLevel level, ServerSubLevel body, UUID bearerId) {
        strike(level, body, bearerId, Vec3.ZERO);
    }

    /** Hurts and knocks back living entities the body runs into, sweeping
     * back along {@code moved}. */
    static void strike(ServerLevel level, ServerSubLevel body, UUID bearerId,
                       Vec3 moved) {
        AABB where = SableConstructs.bounds(level, body.getUniqueId());
        BoundingBox3dc bounds = body.boundingBox();
        // Construct bounds are used when known, else the body's box. The area is grown by 0.5 and
        // stretched back along moved.
        AABB area = (where != null ? where
                : new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ()))
                .inflate(0.5).expandTowards(-moved.x, -moved.y, -moved.z);
        // The bearer, pets owned by the bearer, marker stands and spectators are never struck.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                area, entity -> entity.isAlive() && !entity.isSpectator()
                        && !entity.getUUID().equals(bearerId)
                        && (!(entity instanceof OwnableEntity pet)
                        || !bearerId.equals(pet.getOwnerUUID()))
                        && (!(entity instanceof ArmorStand stand)
                        || !stand.isMarker()));
        if (near.isEmpty()) return;
        ServerPlayer bearer = level.getServer().getPlayerList()
                .getPlayer(bearerId);
        double mass = body.getMassTracker().getMass();
        long now = level.getGameTime();
        Map<Integer, Long> hits = HITS.computeIfAbsent(body.getUniqueId(),
                id -> new HashMap<>());
        for (LivingEntity victim : near) {
            // Whoever rides the body isn't struck by it.
            if (Sable.HELPER.getTrackingOrVehicleSubLevel(victim) == body) {
                continue;
            }
            Long next = hits.get(victim.getId());
            if (next != null && now < next) continue;
            // Players are struck only when the bearer is online, may harm them, and the config
            // allows PvP for this kind of body. With the bearer offline, no player is ever struck.
            if (victim instanceof Player target && (bearer == null
                    || !bearer.canHarmPlayer(target)
                    || !mayHurtPlayers(body))) {
                continue;
            }
            Vector3d contact = contact(level, body, victim, moved);
            if (contact == null) continue;
            Vector3d velocity = Sable.HELPER.getVelocity(level, body,
                    contact, new Vector3d());
            // Delta movement is per tick. Times 20 gives it per second before it is subtracted
            // from the body's velocity.
            Vec3 own = victim.getDeltaMovement().scale(20);
            Vector3d relative = velocity.sub(own.x, own.y, own.z);
            double speed = relative.length();
            if (speed < MIN_IMPACT_SPEED) continue;
            // The cooldown starts only on an actual strike. A slow touch leaves the entity open to
            // a hit on the next tick.
            hits.put(victim.getId(), now + HIT_COOLDOWN);
            knock(level, victim, bearer, speed, mass, relative);
        }
    }

    /** Damages and pushes an entity struck at a relative velocity. */
    static void knock(ServerLevel level, LivingEntity victim,
                      @Nullable ServerPlayer bearer, double speed, double mass,
                      Vector3dc relative) {
        Vector3d away = relative.normalize(new Vector3d());
        Vec3 at = victim.getBoundingBox().getCenter();
        boolean steady = Knockback.handlesKnockback(victim);
        // The source point is set back from the victim's centre against the travel direction, on
        // the side the body came from.
        Knockback.hurt(victim, GLDamageTypes.hardLight(level, bearer),
                impactDamage(speed, mass),
                at.subtract(away.x, away.y, away.z));
        // Entities that handle knockback themselves get only the damage, not this push.
        if (!steady) {
            double push = impactPush(speed, mass);
            // Vanilla knockback pushes away from the given direction, so the negated vector pushes
            // along the body's travel.
            victim.knockback(push, -away.x, -away.z);
            // The upward kick is 0.12 always, plus half the push scaled by any upward part of the
            // travel.
            victim.setDeltaMovement(victim.getDeltaMovement().add(0,
                    Math.max(0, away.y) * push * 0.5 + 0.12, 0));
            // Flags the changed velocity to be sent to the client.
            victim.hurtMarked = true;
        }
        RingState state = bearer != null ? RingService.worn(bearer) : null;
        Spectrum band = state != null ? RingItem.spectrum(state.ring())
                : GLRegistries.GREEN.get();
        LightFx.send(level, LightFx.Kind.BURST, at, new Vec3(0.3, 0.4, 0.3),
                band, 14f);
        sound(level, new Vector3d(at.x, at.y, at.z), GLSounds.GRIP_IMPACT.get(),
                (float) Math.min(1.2, 0.5 + speed / 25.0), heftPitch(mass));
    }

    /** A point where the body touches the entity, sampling the entity's
     * box back along {@code moved}; null if none. */
    @Nullable
    private static Vector3d contact(ServerLevel level, ServerSubLevel body,
                                    LivingEntity victim, Vec3 moved) {
        Vector3d found = contact(level, body, victim.getBoundingBox());
        // There is one step per 0.5 of travel, at most 64. Travel of 3 gives 6 samples, and no
        // travel checks only the current box. Moving the victim's box forward along moved is the
        // same as checking the body back where it stood earlier in its travel.
        int steps = (int) Math.min(64, Math.ceil(moved.length() / SWEEP_STEP));
        for (int step = 1; found == null && step <= steps; step++) {
            found = contact(level, body, victim.getBoundingBox()
                    .move(moved.scale((double) step / steps)));
        }
        return found;
    }

    /** Checks the body's solid blocks near four points up the box's
     * centre line; returns the first point, in body space, within reach
     * of one. */
    @Nullable
    private static Vector3d contact(ServerLevel level, ServerSubLevel body,
                                    AABB box) {
        // The search radius is half the box's width plus 0.2, capped at 2.5. A 0.6-wide player
        // gives 0.5.
        double reach = Math.min(box.getXsize() / 2 + 0.2, 2.5);
        Pose3dc pose = body.logicalPose();
        Vec3 centre = box.getCenter();
        Vector3d point = new Vector3d();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= 3; i++) {
            // Four heights run from the bottom plus the radius to the top minus the radius. Each
            // inset is limited to half the box height, so a short box never inverts the range.
            double y = Mth.lerp(i / 3.0,
                    box.minY + Math.min(reach, box.getYsize() / 2),
                    box.maxY - Math.min(reach, box.getYsize() / 2));
            pose.transformPositionInverse(point.set(centre.x, y, centre.z));
            for (int x = Mth.floor(point.x - reach); x <= Mth.floor(point.x + reach); x++) {
                for (int by = Mth.floor(point.y - reach); by <= Mth.floor(point.y + reach); by++) {
                    for (int z = Mth.floor(point.z - reach); z <= Mth.floor(point.z + reach); z++) {
                        pos.set(x, by, z);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir()
                                || state.getCollisionShape(level, pos).isEmpty()) {
                            continue;
                        }
                        // Per-axis distance from the sample point to this block's unit cube. It is
                        // zero on any axis where the point lies within the cube.
                        double dx = Math.max(Math.max(x - point.x, point.x - (x + 1)), 0);
                        double dy = Math.max(Math.max(by - point.y, point.y - (by + 1)), 0);
                        double dz = Math.max(Math.max(z - point.z, point.z - (z + 1)), 0);
                        if (dx * dx + dy * dy + dz * dz <= reach * reach
                                && Sable.HELPER.getContaining(level, pos) == body) {
                            return new Vector3d(point);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Every hold and pin in this level, with held entities and rides. */
    private static GripsPayload payload(ServerLevel level) {
        List<GripsPayload.Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, Grip> entry : GRIPS.entrySet()) {
            Grip grip = entry.getValue();
            ServerPlayer bearer = level.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            // A hold whose bearer is offline is left out.
            if (grip.dimension == level.dimension() && bearer != null) {
                GripsPayload.Entry held = GripsPayload.Entry.body(bearer.getId(),
                        grip.body, new Vec3(grip.anchor.x, grip.anchor.y,
                                grip.anchor.z), false, grip.light);
                entries.add(winding(bearer) ? held.wound() : held);
            }
        }
        for (Map.Entry<UUID, Pin> entry : PINS.entrySet()) {
            Pin pin = entry.getValue();
            if (pin.dimension() != level.dimension()) continue;
            ServerPlayer bearer = level.getServer().getPlayerList()
                    .getPlayer(pin.bearer());
            // A pin stays listed with bearer id −1 while its bearer is offline.
            entries.add(GripsPayload.Entry.body(bearer != null
                    ? bearer.getId() : -1,
                    entry.getKey(), Vec3.ZERO, true, pin.light()));
        }
        HeldEntities.entries(level, entries);
        RingRide.entries(level, entries);
        return new GripsPayload(entries);
    }

    /** The entries a player in this level is told. */
    public static List<GripsPayload.Entry> told(ServerLevel level) {
        return payload(level).grips();
    }

    /** Sends the level's current entries to every player in it. */
    static void broadcast(ServerLevel level) {
        GripsPayload payload = payload(level);
        for (ServerPlayer player : level.players()) {
            send(player, payload);
        }
    }

    private static void send(ServerPlayer player, GripsPayload payload) {
        // Players whose connection lacks the channel get nothing.
        if (player.connection != null
                && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, payload(player.serverLevel()));
        }
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Strain is sent afresh in the new dimension.
            LAST_SENT.remove(player.getUUID());
            send(player, payload(player.serverLevel()));
        }
    }

    @SubscribeEvent
    static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer bearer
                && event.getEntity() instanceof ServerPlayer watcher) {
            long[] told = LAST_SENT.get(bearer.getUUID());
            // A new watcher gets the last sent strain only while the bearer holds a body or an
            // entity.
            if (told != null
                    && (GRIPS.containsKey(bearer.getUUID())
                    || HeldEntities.holds(bearer))) {
                GripStrainPayload payload = new GripStrainPayload(bearer.getId(),
                        (byte) (int) told[0], (byte) (int) told[1],
                        (byte) (int) told[3]);
                if (watcher.connection != null && watcher.connection.hasChannel(payload)) {
                    PacketDistributor.sendToPlayer(watcher, payload);
                }
            }
        }
    }

    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, payload(player.serverLevel()));
        }
    }

    private static void letGo(@Nullable ServerLevel level, Grip grip,
            UUID bearer) {
        remove(grip.joint);
        grip.joint = null;
        // Without a level the joint is removed but no claim is recorded.
        if (level == null) return;
        // The let-go body keeps striking for its bearer a while longer.
        LOOSE.put(grip.body, new Loose(bearer, grip.dimension,
                level.getGameTime() + LOOSE_TICKS));
        ServerSubLevel body = SableConstructs.subLevel(level, grip.body);
        PhysicsPipeline pipeline = pipeline(level);
        if (body != null && pipeline != null) pipeline.wakeUp(body);
    }

    private static void remove(@Nullable PhysicsConstraintHandle joint) {
        // Null and already invalid handles are ignored.
        if (joint != null && joint.isValid()) joint.remove();
    }

    /** Whether the player stands on or rides this body. */
    static boolean standsOn(ServerPlayer player, ServerSubLevel body) {
        // && binds tighter than ||, so resting contact counts only in the space edition while
        // weightless.
        return Sable.HELPER.getTrackingOrVehicleSubLevel(player) == body
                // When weightless in space, resting against the body
                // counts too.
                || Edition.space()
                && FlightLimits.weightless(player.level(), player.getY())
                && restsOn(player, body);
    }

    /** Whether a point just below the player's feet lies in one of the
     * body's collision shapes. */
    private static boolean restsOn(ServerPlayer player, ServerSubLevel body) {
        AABB feet = player.getBoundingBox();
        // 3 × 3 points, inset 0.05 from the box edges and 0.1 below the feet, are mapped into body
        // space.
        double[] xs = { feet.minX + 0.05, (feet.minX + feet.maxX) / 2,
                feet.maxX - 0.05 };
        double[] zs = { feet.minZ + 0.05, (feet.minZ + feet.maxZ) / 2,
                feet.maxZ - 0.05 };
        ServerLevel level = player.serverLevel();
        for (double x : xs) {
            for (double z : zs) {
                Vector3d at = body.logicalPose().transformPositionInverse(
                        new Vector3d(x, feet.minY - 0.1, z));
                BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
                if (!level.isLoaded(pos)) continue;
                for (AABB part : level.getBlockState(pos)
                        .getCollisionShape(level, pos).toAabbs()) {
                    // The 1e-3 margin lets a point lying on a shape's face count.
                    if (part.move(pos).inflate(1.0E-3)
                            .contains(at.x, at.y, at.z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    private static PhysicsPipeline pipeline(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container != null ? container.physicsSystem().getPipeline() : null;
    }

    @Nullable
    private static ServerLevel levelOf(ServerPlayer player,
            ResourceKey<Level> dimension) {
        MinecraftServer server = player.getServer();
        return server != null ? server.getLevel(dimension) : null;
    }

    private static Vector3d held(ServerSubLevel body, Grip grip) {
        return body.logicalPose().transformPosition(new Vector3d(grip.anchor));
    }

    private static float matterCostFactor(boolean construct) {
        return construct ? 1f : REAL_MATTER_COST;
    }

    /** The configured grip cost factor. */
    static float costScale() {
        return GLConfig.SERVER.grip().cost();
    }

    /** Whether this body may hurt players, by the config's PvP settings
     * for constructs and for other bodies. */
    private static boolean mayHurtPlayers(ServerSubLevel body) {
        return SableConstructs.info(body) != null
                ? GLConfig.SERVER.world().pvpConstructs()
                : GLConfig.SERVER.world().pvpGrip();
    }

    /** Sound pitch for a body's mass: heavier bodies sound lower. */
    static float heftPitch(double mass) {
        // Mass 1 or less gives 1.25, mass 100 gives 0.81, and mass 1000 or more hits the floor of
        // 0.6. The 1.3 cap is never reached because mass is floored at 1.
        return (float) Math.clamp(1.25 - Math.log10(Math.max(mass, 1.0)) * 0.22,
                0.6, 1.3);
    }

    static int light(ServerPlayer player) {
        return LightPowers.lightOf(player).hardLight();
    }

    static void sound(ServerLevel level, Vector3dc at, SoundEvent sound,
                      float volume, float pitch) {
        // With no excluded player, everyone nearby hears it, the bearer included.
        level.playSound(null, at.x(), at.y(), at.z(), sound,
                SoundSource.PLAYERS, volume, pitch);
    }
}
