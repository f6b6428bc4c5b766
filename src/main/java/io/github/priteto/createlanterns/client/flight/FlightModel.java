package io.github.priteto.createlanterns.client.flight;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Flight physics for a soaring player: per-tick velocity steps, rolls, falling
 * and drag corrections.
 */
public final class FlightModel {
    /** Reference speed for the build gain: limits above it build proportionally faster. */
    public static final double CRUISE = 2.5;
    /** Upper bound on the speed limit and on eased overspeed. */
    public static final double TOP_SPEED = 50.0;

    public static final double SOUND_BARRIER = 17.5;
    /** Build gain, falling linearly to zero at the limit (see {@link #build}). */
    public static final double BUILD = 0.06;
    /** Constant gain added to the build at any speed below the limit. */
    public static final double ACCELERATION_FLOOR = 0.004;
    /** Multiplier on the build while sprinting. */
    public static final double SPRINT_ACCELERATION = 1.6;
    /** Fraction of the excess over the limit kept in one step on land. */
    public static final double OVERSPEED_FACTOR = 0.92;
    /** Fraction of velocity kept per tick while halting. */
    public static final double HALT = 0.55;
    /** Speed below which a halt comes to a full stop; also the lowest limit. */
    public static final double STOPPED = 0.05;
    /** Speed at which glide authority starts (see {@link #glide}). */
    public static final double GLIDE_FROM = 0.7;
    /** Speed at which glide authority is full (see {@link #glide}). */
    public static final double GLIDE_FULL_SPEED = 1.5;
    /** Acceleration per tick from reverse, strafe and lift input. */
    public static final double THRUST = 0.048;
    /** Vertical input's lift, as a fraction of {@link #THRUST}. */
    public static final double VERTICAL = 1.0;
    /** Cross-axis velocity kept per tick while strafing or lifting. */
    public static final double SLIDE = 0.9;
    /** Velocity kept per tick while reversing against forward motion. */
    public static final double BRAKE = 0.84;
    /** Velocity kept per tick when coasting without glide. */
    public static final double HOLD = 0.86;
    /** Forward velocity kept per tick when coasting at full glide. */
    public static final double COAST = 0.985;
    /** Fastest reverse speed. */
    public static final double MAX_BACKWARD_SPEED = 0.45;
    /** Most the heading turns toward the aim per tick at full glide, radians. */
    public static final double STEER = 0.1;
    /** Rudder rate applied by {@link #turn}. */
    public static final double TURN = 4.5;
    /** How far vertical input tilts the aim at full glide. */
    public static final double CLIMB = 0.6;
    /** Forward speed at which sideways input fully turns rather than strafes. */
    public static final double STRAFE_BELOW = 2.5;
    /** Width of the blend from strafing to turning below {@link #STRAFE_BELOW}. */
    public static final double STRAFE_BLEND = 0.25;
    /** Vanilla's horizontal air drag factor. */
    public static final double AIR_DRAG = 0.91f;
    /** Vanilla's vertical air drag factor. */
    public static final double AIR_DRAG_Y = 0.98f;
    /** Length of a roll in ticks. */
    public static final int ROLL_TICKS = 10;

    public static final int ROLL_REST_TICKS = 6;
    /** Roll distance at or below cruising speed. */
    public static final double ROLL_DISTANCE = 6.0;
    /** Speed limit in water. */
    public static final double WATER_SPEED_LIMIT = 1.25;
    /** Base fraction of the excess over the limit kept per step in water. */
    public static final double WATER_OVERSPEED_FACTOR = 0.8;
    /** How fast the kept fraction in water falls as the excess grows. */
    public static final double WATER_DRAG = 0.02;
    /** Terminal falling speed with limbs spread. */
    public static final double SPREAD_TERMINAL = 2.3;
    /** Terminal falling speed in a full dive. */
    public static final double DIVE_TERMINAL = 4.6;
    /** Scales the falling drag so a fall settles near its terminal speed. */
    public static final double GRAVITY = 0.08;

    /**
     * Inputs for one tick. Step clamps forward and left to -1..1, and turn clamps left. Halt only
     * acts together with a negative forward.
     */
    public record Keys(double forward, double left, int vertical, boolean sprint, boolean halt) {
        public Keys(double forward, double left, int vertical, boolean sprint) {
            this(forward, left, vertical, sprint, false);
        }

        /** Nothing held. */
        public static final Keys NONE = new Keys(0, 0, 0, false);
    }

    private FlightModel() {}

    /** Fraction of the excess over the water limit kept per step; shrinks as the excess grows. */
    public static double waterOverspeedFactor(double excess) {
        // Excess 0 keeps 0.8; excess 10 keeps 0.8 / 1.2, about 0.67.
        return WATER_OVERSPEED_FACTOR / (1.0 + WATER_DRAG * Math.max(0.0, excess));
    }

    /**
     * How far sideways input turns rather than strafes at this forward speed,
     * eased over {@link #STRAFE_BLEND} below {@link #STRAFE_BELOW}.
     */
    public static double turning(double ahead) {
        // 0 at a forward speed of 2.25, 1 from 2.5; 2.375 gives 0.5.
        double t = Mth.clamp((ahead - (STRAFE_BELOW - STRAFE_BLEND)) / STRAFE_BLEND, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Glide authority at this speed, eased from 0 at {@link #GLIDE_FROM} to 1 at
     * {@link #GLIDE_FULL_SPEED}.
     */
    public static double glide(double speed) {
        // 0 at or below 0.7, 1 from 1.5; 1.1 gives 0.5.
        double t = Mth.clamp((speed - GLIDE_FROM) / (GLIDE_FULL_SPEED - GLIDE_FROM), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Speed to add along the axis this tick at forward speed {@code along} toward
     * {@code limit}. Zero at and past {@code limit}, and never overshoots it. The
     * gain scales with {@code limit} above {@link #CRUISE}.
     */
    public static double build(double along, boolean sprint, double limit) {
        if (along >= limit) return 0;
        double scale = Math.max(1, limit / CRUISE);
        // Negative along counts as 0. Limit 5, along 2.5, no sprint: scale 2, gain 2 × (0.06 × 0.5
        // + 0.004) = 0.068. This is then multiplied by the configured acceleration and capped at
        // the 2.5 left to the limit.
        double gain = scale * (BUILD * (1 - Math.max(along, 0) / limit) + ACCELERATION_FLOOR)
                * (sprint ? SPRINT_ACCELERATION : 1);
        return Math.min(gain * GLConfig.SERVER.flight().acceleration(), limit - along);
    }

    /** Yaw change this tick from sideways input, once moving fast enough to turn. */
    public static double turn(Vec3 velocity, float yaw, float pitch, Keys keys) {
        double ahead = ahead(velocity, yaw, pitch);
        // Positive left input gives a negative yaw change. Nothing turns below glide speed or
        // below a forward speed of 2.25.
        return -Mth.clamp(keys.left(), -1, 1) * TURN * glide(ahead) * turning(ahead);
    }

    /** Forward speed along the look direction, never negative. */
    private static double ahead(Vec3 velocity, float yaw, float pitch) {
        return Math.max(0, velocity.dot(Vec3.directionFromRotation(pitch, yaw)));
    }

    public static Vec3 step(Vec3 velocity, float yaw, float pitch, Keys keys, double limit) {
        return step(velocity, yaw, pitch, keys, limit, false);
    }

    public static Vec3 step(Vec3 velocity, float yaw, float pitch, Keys keys, double limit, boolean weightless) {
        return step(velocity, yaw, pitch, keys, limit, weightless, false);
    }

    /**
     * One tick of flight: halting, steering toward the aim, building or bleeding
     * speed along the axis, strafing and lifting across it, and easing any speed
     * past {@code limit} back down.
     */
    public static Vec3 step(Vec3 velocity, float yaw, float pitch, Keys keys, double limit, boolean weightless,
            boolean water) {
        // The lower clamp also keeps build from dividing by zero.
        limit = Mth.clamp(limit, STOPPED, TOP_SPEED);
        if (water) limit = Math.min(limit, WATER_SPEED_LIMIT);
        double speed = velocity.length();
        // Already drifting backwards slowly: a halt is a reverse, not a brake.
        boolean backing = velocity.dot(Vec3.directionFromRotation(pitch, yaw)) < 0 && speed <= 0.450001;
        if (keys.halt() && keys.forward() < 0 && speed > STOPPED && !backing) {
            Vec3 halted = velocity.scale(HALT);
            // Snapping to zero ends the halt. From speed 1, six ticks at 0.55 bring it below
            // STOPPED.
            return halted.length() < STOPPED ? Vec3.ZERO : halted;
        }
        double glide = glide(speed);
        double turning = turning(ahead(velocity, yaw, pitch));
        Vec3 look = Vec3.directionFromRotation(pitch, yaw);
        Vec3 aim = keys.vertical() != 0 && glide > 0
                ? look.add(0, keys.vertical() * CLIMB * glide, 0).normalize()
                : look;
        // Horizontal unit vector to the player's left; 0.017453292 converts degrees to radians.
        Vec3 left = new Vec3(Mth.cos(yaw * 0.017453292F), 0, Mth.sin(yaw * 0.017453292F));
        Vec3 v = velocity;
        double forward = Mth.clamp(keys.forward(), -1, 1);
        if (glide > 0 && (!weightless || forward > 0)) {
            // Steer everything but the sideways part that is still strafing.
            double sideways = keys.left() != 0 ? velocity.dot(left) * (1 - turning) : 0;
            Vec3 steered = velocity.subtract(left.scale(sideways));
            double moving = steered.length();
            // Too slow to have a direction, so steering is skipped and v keeps the raw velocity.
            if (moving > 1e-6) {
                v = turnToward(steered.scale(1 / moving), aim, STEER * glide).scale(moving).add(left.scale(sideways));
            }
        }
        if (weightless && forward < 0 && speed > MAX_BACKWARD_SPEED) {
            // A weightless reverse above MAX_BACKWARD_SPEED only brakes this tick, skipping thrust
            // and the limit.
            return velocity.scale(BRAKE);
        }
        // With no glide and no forward input, coasting is measured along the level heading rather
        // than the pitched look.
        Vec3 axis = glide <= 0 && forward == 0 ? Vec3.directionFromRotation(0, yaw) : aim;
        double along = v.dot(axis);
        Vec3 across = v.subtract(axis.scale(along));
        if (forward > 0) {
            along += build(along, keys.sprint(), limit) * forward;
        } else if (forward < 0) {
            // Forward motion is braked before reverse thrust is added. The result never goes below
            // -MAX_BACKWARD_SPEED.
            along = Math.max(-MAX_BACKWARD_SPEED, (along > 0 ? along * BRAKE : along) - THRUST * -forward);
        } else if (!weightless) {
            along *= Mth.lerp(glide, HOLD, COAST);
        }
        // At full glide and full turning only a quarter of the strafe remains, since turn then
        // handles sideways input.
        Vec3 strafe = left.scale(Mth.clamp(keys.left(), -1, 1) * (1 - 0.75 * glide * turning));
        // Lift fades as glide rises; with glide, vertical input tilts the aim instead.
        double lift = keys.vertical() * VERTICAL * (1 - glide);
        boolean pushing = strafe.lengthSqr() > 1e-6 || Math.abs(lift) > 1e-6;
        // Weightless keeps all cross motion. Otherwise pushing keeps SLIDE, and coasting eases
        // from HOLD to SLIDE with glide.
        double kept = weightless ? 1 : pushing ? SLIDE : Mth.lerp(glide, HOLD, SLIDE);
        across = across.scale(kept).add(strafe.scale(THRUST)).add(0, lift * THRUST, 0);
        Vec3 next = axis.scale(along).add(across);
        double length = next.length();
        if (length <= limit) return next;
        // Past the limit: keep only a fraction of the excess this tick.
        double excess = Math.min(speed, length) - limit;
        double eased = Math.min(TOP_SPEED,
                Math.max(limit, limit + excess * (water ? waterOverspeedFactor(excess) : OVERSPEED_FACTOR)));
        return next.scale(eased / length);
    }

    /** Rotates unit vector {@code from} toward {@code to} by at most {@code most} radians. */
    static Vec3 turnToward(Vec3 from, Vec3 to, double most) {
        double cos = Mth.clamp(from.dot(to), -1, 1);
        double angle = Math.acos(cos);
        // Close enough to reach in one step, so land exactly on the target.
        if (angle <= most) return to;
        Vec3 axis = from.cross(to);
        // Parallel or opposite: any perpendicular axis will do.
        if (axis.lengthSqr() < 1e-12) {
            axis = from.cross(new Vec3(0, 1, 0));
            if (axis.lengthSqr() < 1e-12) axis = from.cross(new Vec3(1, 0, 0));
        }
        axis = axis.normalize();
        double sin = Math.sin(most);
        double c = Math.cos(most);
        // With the axis perpendicular to from, Rodrigues' rotation reduces to these two terms.
        // Normalizing removes rounding drift.
        return from.scale(c).add(axis.cross(from).scale(sin)).normalize();
    }

    /** Roll distance, growing with speed past {@link #CRUISE} up to {@link #TOP_SPEED}. */
    public static double rollDistance(double speed) {
        if (Double.isNaN(speed)) return ROLL_DISTANCE;
        // Speed 5 gives 12. Speed is capped at TOP_SPEED, so the most is 120.
        return ROLL_DISTANCE * Math.max(1, Math.min(speed, TOP_SPEED) / CRUISE);
    }

    /**
     * Sideways dash speed on {@code tick} of a roll covering {@code distance}: a
     * half-sine over {@link #ROLL_TICKS}, zero outside it.
     */
    public static double dash(int tick, double distance) {
        if (tick < 0 || tick >= ROLL_TICKS) return 0;
        // Summing sin(π(k + 0.5)/10) over the ten ticks gives 1 / sin(π/20), so this peak makes
        // the dashes add up to distance. Distance 6 gives a peak of about 0.94 per tick.
        double peak = distance * Math.sin(Math.PI / (ROLL_TICKS * 2));
        return peak * Math.sin(Math.PI * (tick + 0.5) / ROLL_TICKS);
    }

    /** Velocity with its part along {@code side} replaced by the dash for {@code tick}. */
    public static Vec3 rolled(Vec3 velocity, Vec3 side, int tick, double distance) {
        return velocity.subtract(side.scale(velocity.dot(side))).add(side.scale(dash(tick, distance)));
    }

    /** Removes up to {@code dashSpeed} of velocity along {@code side} left from a roll. */
    public static Vec3 unrolled(Vec3 velocity, Vec3 side, double dashSpeed) {
        // Only motion toward side, and at most dashSpeed of it, is removed; motion the other way
        // is left alone.
        double carried = Mth.clamp(velocity.dot(side), 0, dashSpeed);
        return velocity.subtract(side.scale(carried));
    }

    /**
     * Reverses one tick of air drag and gravity on {@code after}. In thin air off
     * the ground, the thinner drag for {@code density} is undone instead, as long
     * as the motion under normal drag (from {@code expected}, or implied by
     * {@code after}) stays within {@code limit}.
     */
    public static Vec3 undoDrag(
            Vec3 after, double gravity, double density, double limit, boolean onGround, @Nullable Vec3 expected) {
        double across = AIR_DRAG;
        double upDown = AIR_DRAG_Y;
        double thinAcross = Cosmonautics.horizontalDragFactor(density);
        double thinUpDown = Cosmonautics.verticalDragFactor(density);
        // Thin drag is only undone off the ground and when both factors exceed 0.5, so dividing by
        // them less than doubles the velocity.
        if (density != 1 && !onGround && thinAcross > 0.5 && thinUpDown > 0.5) {
            Vec3 own = expected != null
                    ? new Vec3(
                            expected.x * AIR_DRAG,
                            (expected.y - gravity) * AIR_DRAG_Y,
                            expected.z * AIR_DRAG)
                    : new Vec3(
                            after.x / thinAcross * AIR_DRAG,
                            after.y / thinUpDown * AIR_DRAG_Y,
                            after.z / thinAcross * AIR_DRAG);
            if (own.lengthSqr() <= limit * limit) {
                across = thinAcross;
                upDown = thinUpDown;
            }
        }
        // Vanilla subtracts gravity before applying drag, so the inverse divides out drag first
        // and then adds gravity back.
        return new Vec3(after.x / across, after.y / upDown + gravity, after.z / across);
    }

    /**
     * One tick of falling: drag growing with speed that settles between the spread
     * and dive terminal speeds by {@code dive}, then gravity.
     */
    public static Vec3 fall(Vec3 moved, double gravity, double density, double dive) {
        // dive 0 gives 2.3, dive 1 gives 4.6.
        double terminal = Mth.lerp(dive, SPREAD_TERMINAL, DIVE_TERMINAL);
        // The drag fraction grows with speed, so the speed lost grows with its square. At density
        // 1 and terminal speed it removes 0.08 per tick, balancing a gravity of 0.08.
        double drag = density * GRAVITY / (terminal * terminal) * moved.length();
        // The cap keeps one tick from removing more than half the speed.
        return moved.scale(1 - Math.min(drag, 0.5)).add(0, -gravity, 0);
    }

    /** Roll progress ramp for a camera: quintic-smoothed [0,1] over ROLL_TICKS. */
    public static double rollProgress(double ticks) {
        double t = Mth.clamp(ticks / ROLL_TICKS, 0, 1);
        // 6t^5 - 15t^4 + 10t^3: flat in speed and acceleration at both ends, 0.5 halfway.
        return t * t * t * (t * (6 * t - 15) + 10);
    }
}
