package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.Sable;

import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserReach;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where a shoulder laser sits and points, and what the bearer is looking at.
 * Pure geometry, so the firing beam ({@link ShoulderBeam}) and anything drawing
 * the lasers read the same numbers.
 */
public final class ShoulderAim {
    /** Out to the bearer's side. */
    public static final double HOVER_SIDE = 1.125;
    /**
     * Height of the mount above the feet, in blocks at scale one, before any crouch drop.
     */
    public static final double HOVER_UP = 2.9;
    /**
     * How far behind the body the mount sits, in blocks at scale one.
     */
    public static final double HOVER_BACK = 2.5;
    /**
     * Taken off HOVER_UP before scaling, so a crouching bearer's lasers sink 0.3 blocks at scale
     * one.
     */
    public static final double CROUCH_DROP = 0.3;
    /** The full length of a carrier when it points straight up; see {@link #ahead}. */
    public static final double LENGTH = 5.0;
    /** How far along the look a point must lie before the mount turns toward it. */
    public static final double NEAREST = 1.0;
    /** The farthest a joined laser's end sits in front of the eye. */
    public static final double JOIN_AHEAD = 5.0;
    /** Targets closer than this are not joined at all. */
    public static final double JOIN_LEAST = 4.0;
    /** The gap kept between a joined laser's end and its target. */
    public static final double JOIN_SHORT = 1.0;
    /** The vertical bob, in blocks at scale one. */
    public static final double BOB = 0.1;
    /** The sideways sway, in blocks at scale one. */
    public static final double DRIFT = 0.06;
    /** The roll, in degrees. */
    public static final double ROLL = 3.0;

    /**
     * Radians per tick of the bob's sine. At 0.12 one bob takes about 52 ticks, and at DRIFT_RATE
     * one sway takes about 70, so the two seldom peak together.
     */
    public static final double BOB_RATE = 0.12;
    public static final double DRIFT_RATE = 0.09;
    /** The laser's core half-width and the smallest flare. */
    public static final double NECK_WIDE = 0.3;
    public static final double NECK_TALL = 0.1875;
    /** Width of the boxes searched for a living body along the look. */
    public static final double SEARCH_WIDTH = 1.0;
    public static final double LAG_ROOM = 4.0;
    /** Fraction trimmed off each side of a body's box to find its core. */
    public static final double CORE = 0.25;

    /**
     * Side indices taken by sideSign, phase and the mount methods. Any value other than FIRST
     * behaves as SECOND.
     */
    public static final int FIRST = 0;
    public static final int SECOND = 1;

    /** Room kept between a pulled-in mount and the block that blocked it. */
    private static final double ROOM = 0.5;
    private static final double ROLL_RATE = 0.07;
    /** The second laser's offset in each cycle, so the two do not move in step. */
    private static final double SECOND_PHASE = 2.4;
    /**
     * Past this |aim.y| world up is almost parallel to the aim, so its projection in up() would
     * shrink toward zero and lose precision.
     */
    private static final double STRAIGHT_UP = 0.999;
    /**
     * Lengths below this count as zero, so nothing is divided by them.
     */
    private static final double FLAT = 1e-9;
    /** Spread of the per-bearer clock offset, in ticks. */
    private static final int PHASES = 64;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** What {@link #up} falls back to when the laser is near vertical. */
    private static final Vec3 SOUTH = new Vec3(0, 0, 1);

    private ShoulderAim() {
    }

    /** The horizontal direction the body faces. */
    public static Vec3 forward(float bodyYaw) {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        double yaw = Math.toRadians(bodyYaw);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /** The direction out to the bearer's right. */
    public static Vec3 right(float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        // At yaw 0 this is (-1, 0, 0), a quarter turn clockwise from forward.
        return new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
    }

    /** Which side of the body a laser sits on: the first over the main hand, the second opposite. */
    public static int sideSign(boolean mainRight, int side) {
        // Parsed as (side == FIRST) == mainRight. It gives +1 for the first side with a right main
        // hand, or the second side with a left one.
        return side == FIRST == mainRight ? 1 : -1;
    }

    /** The animation clock, offset per bearer so different players do not bob in step. */
    public static double time(Player bearer, float partialTick) {
        // floorMod keeps the offset in 0..63 even when the hash code is negative.
        return (double) bearer.level().getGameTime() + partialTick
            + Math.floorMod(bearer.getUUID().hashCode(), PHASES);
    }

    /** The settled mount: behind, above and to one side of the body, following the body's yaw. */
    public static Vec3 rest(Body bearer, int side) {
        double scale = bearer.scale();
        double sideSign = sideSign(bearer.mainRight(), side);
        double h = HOVER_UP - (bearer.crouching() ? CROUCH_DROP : 0.0);

        Vec3 out = right(bearer.bodyYaw()).scale(HOVER_SIDE * sideSign * scale);
        Vec3 forward = forward(bearer.bodyYaw()).scale(HOVER_BACK * scale);
        // At scale 1, yaw 0, right-handed, first side, standing: feet + (-1.125, 2.9, -2.5).
        return bearer.feet().add(out).subtract(forward).add(0.0, h * scale, 0.0);
    }

    /** The offset from {@link #rest}: a vertical bob and a sideways sway at two different rates. */
    public static Vec3 bob(Body bearer, int side) {
        double phase = phase(side);
        double bob = BOB * Math.sin(bearer.time * BOB_RATE + phase);
        // The extra 1.3 rad shifts the sway off the bob, so both offsets are not zero at the same
        // moment.
        double drift = DRIFT * Math.sin(bearer.time * DRIFT_RATE + 1.3 + phase);

        Vec3 sway = right(bearer.bodyYaw()).scale(drift * bearer.scale());
        return sway.add(0.0, bob * bearer.scale(), 0.0);
    }

    /** How much to roll each laser, in degrees, mirrored between the two sides. */
    public static float roll(Body bearer, int side) {
        double phase = phase(side);
        double roll = Math.sin(bearer.time * ROLL_RATE + 0.7 + phase);
        // sideSign flips the roll, so the two lasers tilt as mirror images.
        return (float) (ShoulderAim.ROLL * sideSign(bearer.mainRight(), side) * roll);
    }

    public static Vec3 mount(Body bearer, int side) {
        return rest(bearer, side).add(bob(bearer, side));
    }

    /**
     * Pulls {@code mount} back toward the eye when a block stands between them,
     * stopping {@link #ROOM} short of that block.
     */
    public static Vec3 room(Level level, Vec3 eye, Vec3 mount) {
        Vec3 toMount = mount.subtract(eye);
        double mountDistance = toMount.length();
        // The eye and the mount coincide, so there is no direction to trace along.
        if (mountDistance < FLAT) {
            return mount;
        }

        Vec3 direction = toMount.scale(1.0 / mountDistance);
        double blockedBeyond = LaserReach.length(level, eye, direction, mountDistance);
        // Nothing blocks short of the mount, so it stays where it is.
        if (blockedBeyond >= mountDistance - FLAT) {
            return mount;
        }

        // A block closer than ROOM pulls the mount onto the eye itself. Example: a block 1.2 away
        // and a mount 3 away leave the mount 0.7 from the eye.
        double clearLength = Math.max(0.0, blockedBeyond - ROOM);
        return eye.add(toMount.scale(clearLength / mountDistance));
    }

    private static double phase(int side) {
        return side == FIRST ? 0.0 : SECOND_PHASE;
    }

    /**
     * How far from the eye a joined laser's end sits when aiming at something
     * {@code distance} away, or {@link Double#NaN} when too close to join.
     */
    public static double joinDistance(double distance) {
        // Example: 10 gives min(5, 9) = 5, 4.5 gives 3.5, and 3.9 gives NaN. The result is never
        // below 3.
        if (distance < JOIN_LEAST) {
            return Double.NaN;
        }
        return Math.min(JOIN_AHEAD, distance - JOIN_SHORT);
    }

    /**
     * Which way the beam leaves {@code mount} to reach {@code target}, falling
     * back to {@code preferred} when the target is not usefully in front of it.
     */
    public static Vec3 aim(Vec3 mount, Vec3 target, Vec3 preferred, double scale) {
        Vec3 toTarget = target.subtract(mount);
        double distance = toTarget.length();
        if (distance <= 1e-9) {
            return preferred;
        }
        // The target must lie at least a block ahead along the preferred direction.
        if (toTarget.dot(preferred) < NEAREST) {
            return preferred;
        }
        // A target within the carrier's own length (plus a block) is too close to turn toward.
        Vec3 direction = toTarget.scale(1.0 / distance);
        if (distance <= ahead(direction) * scale + 1.0) {
            return preferred;
        }
        return direction;
    }

    /** How far out the beam tip sits from the mount: half of {@link #LENGTH} when level, all of it straight up. */
    public static double ahead(Vec3 direction) {
        // y = -1 gives 0, level gives 2.5 and straight up gives 5. The clamp holds slightly
        // off-unit components to that range.
        return LENGTH * (0.5 + 0.5 * Math.clamp(direction.y, -1.0, 1.0));
    }

    /** Where the beam is drawn and fired from. */
    public static Vec3 muzzle(Vec3 mount, Vec3 aim, double scale) {
        return mount.add(aim.scale(ahead(aim) * scale));
    }

    /** A point a fixed 2.5 blocks (at scale one) back from the muzzle along the aim. */
    public static Vec3 middle(Vec3 muzzle, Vec3 aim, double scale) {
        return muzzle.subtract(aim.scale(2.5 * scale));
    }

    /**
     * A unit vector at right angles to {@code aim}, as close to world up as it
     * can be; near vertical it leans toward south instead.
     */
    public static Vec3 up(Vec3 aim) {
        // This removes the aim's share of the reference. The result is only at right angles when
        // aim is a unit vector.
        Vec3 reference = Math.abs(aim.y) > STRAIGHT_UP ? SOUTH : UP;
        Vec3 perpendicular = reference.subtract(aim.scale(reference.dot(aim)));
        double length = perpendicular.length();
        return length > FLAT ? perpendicular.scale(1.0 / length) : SOUTH;
    }

    /** The shape a shoulder laser is drawn and fired at, flaring to half the beam width. */
    public static LaserBeam.Shape shape(double beamWidth) {
        // Beam widths up to 0.6 all give the same flare, NECK_WIDE.
        double flare = Math.max(beamWidth / 2.0, NECK_WIDE);
        return new LaserBeam.Shape(NECK_WIDE, NECK_TALL, flare, LaserBeam.taper(NECK_TALL, flare));
    }

    public static Pose pose(Body bearer, int side, Vec3 target, Vec3 preferred) {
        return pose(mount(bearer, side), target, preferred, bearer.scale());
    }

    public static Pose pose(Vec3 mount, Vec3 target, Vec3 preferred, double scale) {
        Vec3 aim = aim(mount, target, preferred, scale);
        return new Pose(mount, aim, muzzle(mount, aim, scale), up(aim));
    }

    public record Pose(Vec3 mount, Vec3 aim, Vec3 muzzle, Vec3 up) {

    }

    public static Sight sight(Player player, float partialTick, double reach) {
        return sight(player, partialTick, reach, null);
    }

    /**
     * What the bearer is looking at: the {@code aimed} body when it can be hit,
     * otherwise the first living body along the look, otherwise the first block.
     */
    public static Sight sight(Player player, float partialTick, double reach, @Nullable Entity aimed) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);
        // An aimed body is tried first. The block trace and the living search run only when it
        // cannot be hit.
        Vec3 onto = aimed == null ? null : onto(player, eye, look, reach, aimed);
        if (onto != null) {
            return new Sight(eye, look, onto, true, aimed);
        }
        LaserReach.Hit block = LaserReach.trace(player.level(),
            Sable.HELPER.getEyePositionInterpolated(player, partialTick), look, reach);
        // A non-finite block reach counts as the full reach. Otherwise it is kept within 0..reach.
        double distance = Double.isFinite(block.reach()) ? Math.clamp(block.reach(), 0.0, reach) : reach;
        // Bodies are searched only up to the first block, so one behind a wall is never chosen.
        Ahead ahead = livingAhead(player, eye, look, distance);
        if (ahead.living() == null) {
            return new Sight(eye, look, eye.add(look.scale(distance)), block.blocked(), null);
        }
        return new Sight(eye, look, eye.add(look.scale(ahead.distance())), true, ahead.living());
    }

    /** The point on {@code aimed} the look lands on, or null when it cannot be hit from the eye. */
    @Nullable
    private static Vec3 onto(Player player, Vec3 eye, Vec3 look, double reach, Entity aimed) {
        if (!(aimed instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
            || living.level() != player.level() || living.getRootVehicle() == player.getRootVehicle()) {
            return null;
        }
        AABB box = living.getBoundingBox();
        // Not from inside the body, and not when the look passes more than four blocks wide of it.
        if (box.contains(eye) || aside(box, eye, look) > LAG_ROOM) {
            return null;
        }
        // When the look slips past the box but stays within four blocks, aim falls on the box's
        // core instead.
        Vec3 point = box.clip(eye, eye.add(look.scale(reach))).orElseGet(() -> inside(box, eye, look));
        Vec3 toPoint = point.subtract(eye);
        // Points behind the eye or beyond reach are refused.
        if (toPoint.dot(look) <= 0.0 || toPoint.length() > reach) {
            return null;
        }
        return LaserReach.clear(player.level(), eye, point) ? point : null;
    }

    /** How far the look passes from {@code box}, measured at the box centre's depth. */
    public static double aside(AABB box, Vec3 eye, Vec3 look) {
        Vec3 centre = box.getCenter();
        // A centre behind the eye is measured at the eye itself.
        Vec3 near = eye.add(look.scale(Math.max(0.0, centre.subtract(eye).dot(look))));
        return Math.sqrt(box.distanceToSqr(near));
    }

    /** The point of the box's core nearest the look, at the box centre's depth. */
    public static Vec3 inside(AABB box, Vec3 eye, Vec3 look) {
        Vec3 centre = box.getCenter();
        Vec3 near = eye.add(look.scale(Math.max(0.0, centre.subtract(eye).dot(look))));
        // Each side shrinks by a quarter of the size, leaving a core half as large on every axis.
        // A 0.6-wide box has a 0.3-wide core.
        AABB core = box.deflate(box.getXsize() * CORE, box.getYsize() * CORE, box.getZsize() * CORE);
        return new Vec3(Math.clamp(near.x, core.minX, core.maxX), Math.clamp(near.y, core.minY, core.maxY),
            Math.clamp(near.z, core.minZ, core.maxZ));
    }

    /** The nearest living body the look passes through within {@code reach}, searched box by box. */
    private static Ahead livingAhead(Player player, Vec3 eye, Vec3 look, double reach) {
        Vec3 end = eye.add(look.scale(reach));
        // The loop returns at the first piece holding a hit. The nearest body is compared only
        // within that piece.
        for (AABB piece : LaserBeam.boxes(eye, look, 0.0, reach, SEARCH_WIDTH)) {
            Entity first = null;
            double nearest = Double.POSITIVE_INFINITY;
            for (Entity entity : player.level().getEntities(player, piece,
                found -> found instanceof LivingEntity living && living.isAlive() && !living.isSpectator())) {
                if (entity.getRootVehicle() == player.getRootVehicle()) {
                    continue;
                }
                // Thin bodies are padded out so they are not missed.
                double slack = Math.max(entity.getPickRadius(), 0.3 - Math.min(entity.getBbWidth(), 0.6) / 2.0);
                AABB box = entity.getBoundingBox().inflate(slack);
                // From inside the box the hit is the eye, at distance 0.
                Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
                if (hit.isEmpty()) {
                    continue;
                }
                double along = Math.max(0.0, hit.get().subtract(eye).dot(look));
                if (along < nearest) {
                    nearest = along;
                    first = entity;
                }
            }
            // A hit exactly at reach is not counted.
            if (first != null && nearest < reach) {
                return new Ahead(first, nearest);
            }
        }
        return new Ahead(null, reach);
    }

    private record Ahead(@Nullable Entity living, double distance) {

    }

    /**
     * Energy a laser takes per tick: the capacity spread over
     * {@code perSideSeconds} (at least one), scaled by efficiency and the fraction drawn.
     */
    public static float upkeep(float machine, float perSideSeconds, float efficiency, float fraction) {
        // There are 20 ticks per second. Example: 1200 over 30 seconds is 2 per tick before
        // efficiency and fraction. Times below one second count as one, so zero never divides.
        return machine / (Math.max(1f, perSideSeconds) * 20f) * efficiency * fraction;
    }

    /** Everything about where the bearer stands that the mount depends on, captured once. */
    public record Body(Vec3 feet, float bodyYaw, double scale, boolean crouching, boolean mainRight, double time) {

        public static Body of(Player player, float partialTick) {
            // rotLerp interpolates yaw the short way around the ±180 wrap.
            return new Body(player.getPosition(partialTick),
                Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot),
                player.getScale(), player.isCrouching(),
                player.getMainArm() == HumanoidArm.RIGHT,
                ShoulderAim.time(player, partialTick));
        }
    }

    /**
     * What the bearer is looking at: the eye, the look, where it lands, whether it
     * lands on something, and the living body it lands on if any.
     */
    public record Sight(Vec3 eye, Vec3 look, Vec3 target, boolean lands, @Nullable Entity living) {

        /** A sight that names no body. */
        public Sight(Vec3 eye, Vec3 look, double distance, boolean lands) {
            this(eye, look, eye.add(look.scale(distance)), lands, null);
        }

        /** How far the target is from the eye. */
        public double distance() {
            return target.distanceTo(eye);
        }

        /** The direction from the eye onto the target, or the look when they coincide. */
        public Vec3 line() {
            Vec3 delta = target.subtract(eye);
            double length = delta.length();
            return length > 1e-9 ? delta.scale(1.0 / length) : look;
        }

        /** {@link ShoulderAim#joinDistance} for this target; NaN when it is too close to join. */
        public double joinDistance() {
            return ShoulderAim.joinDistance(distance());
        }

        /** Whether the target is far enough to join at. */
        public boolean joins() {
            return !Double.isNaN(joinDistance());
        }

        /** Where the lasers aim: the join point when joined and possible, otherwise the target. */
        public Vec3 point(boolean joined) {
            if (!joined || !joins()) {
                return target;
            }
            return eye.add(line().scale(joinDistance()));
        }

        public @Nullable Entity living() {
            return living;
        }
    }

}
