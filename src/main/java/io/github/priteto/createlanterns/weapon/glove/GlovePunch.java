/*
 * Animates and times a punching-glove weapon and tests what its punch reaches. Four keyframed
 * tracks give the fist's and spring's offset and scale on an animation clock running from 0 to
 * 2.375, and pose samples all four at one clock value. lengths turns a punch duration and a pace
 * into tick counts for wind, strike, return and rest. time maps a WeaponCycle phase and its
 * elapsed ticks onto that clock, so the phase lengths decide how fast the keyframes play. reaches
 * and push give the hit test and the knockback for a strike.
 */
package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.weapon.WeaponCycle;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GlovePunch
{
    public static final double LENGTH = 2.75;
    /**
     * Clock values bounding the phases: charging runs from 0 to WOUND, firing from WOUND to OUT,
     * cooling from OUT to BACK.
     */
    public static final double WOUND = 1.45833;
    public static final double LANDED = 1.54167;
    public static final double OUT = 1.75;
    public static final double BACK = 2.375;
    /**
     * Sum of the four phase shares below (29 + 6 + 12 + 8), so at pace 1 a punch of LOOP_TICKS
     * ticks keeps each share unchanged.
     */
    public static final int LOOP_TICKS = 55;
    public static final int WIND_TICKS = 29;
    public static final int STRIKE_TICKS = 6;
    public static final int RETURN_TICKS = 12;
    public static final int REST_TICKS = 8;
    /**
     * Fewest ticks a whole punch may last; lengths pads the rest phase up to it.
     */
    public static final int SOONEST = 10;
    /**
     * Hit-zone sizes used by reaches: REACH scales the aim into the tested segment, HALF_WIDE
     * widens sideways, and half of TOP minus FLOOR (0.425) widens along the zone's top axis.
     */
    public static final double REACH = 0.6;
    public static final double FLOOR = 0.1;
    public static final double TOP = 0.95;
    public static final double HALF_WIDE = 0.5;
    public static final double LIFT = 0.3;
    public static final Vec3 FIST_PIVOT = new Vec3(8.0, 8.0, 12.3);
    public static final Vec3 SPRING_PIVOT = new Vec3(8.0, 8.0, 17.9);

    private GlovePunch()
    {
    }

    public enum Easing
    {
        LINEAR,
        IN_QUAD,
        OUT_SINE,
        IN_ELASTIC,
        IN_BOUNCE;

        /**
         * Maps a 0..1 fraction between two keys to an eased fraction; each case gives 0 at t = 0
         * and 1 at t = 1. OUT_SINE works out to sin(t·π/2), so t = 0.5 gives about 0.707.
         */
        public double apply(double t)
        {
            return switch (this)
                {
                    case LINEAR -> t;
                    case IN_QUAD -> t * t;
                    case OUT_SINE -> 1.0 - sine(1.0 - t);
                    case IN_ELASTIC -> 1.0 - Math.pow(Math.cos(t * Math.PI / 2.0), 3.0) * Math.cos(t * Math.PI);
                    case IN_BOUNCE -> bounce(t);
                };
        }

        private static double sine(double t)
        {
            return 1.0 - Math.cos(t * Math.PI / 2.0);
        }

        /**
         * Lower envelope of four upward parabolas that bottom out at 0, 0.5, 0.75 and 0.875,
         * producing growing hops that end at 1.0 when t = 1.
         */
        private static double bounce(double t)
        {
            double n = 0.5;
            double one = 7.5625 * t * t;
            double two = 30.25 * n * Math.pow(t - 0.5454545617103577, 2.0) + 1.0 - n;
            double three = 121.0 * n * n * Math.pow(t - 0.8181818127632141, 2.0) + 1.0 - n * n;
            double four = 484.0 * n * n * n * Math.pow(t - 0.9545454382896423, 2.0) + 1.0 - n * n * n;
            return Math.min(Math.min(one, two), Math.min(three, four));
        }
    }

    public record Key(double time, Vec3 value, Easing easing)
    {
    }

    public record Track(List<Key> keys)
    {
        /**
         * Keys must be non-empty and in ascending time; an empty list throws from getFirst. Times
         * before the first key or past the last hold that key's value. Otherwise the segment is
         * eased by the destination key's easing. For example, FIST_MOVE at 0.4375 is halfway to
         * 0.875, IN_QUAD gives 0.25, and z is 1.65.
         */
        public Vec3 at(double time)
        {
            Key first = keys.getFirst();
            if (time <= first.time()) return first.value();
            for (int i = 1; i < keys.size(); i++)
            {
                Key from = keys.get(i - 1);
                Key to = keys.get(i);
                if (time >= to.time()) continue;
                if (time <= from.time()) return from.value();
                double eased = to.easing().apply((time - from.time()) / (to.time() - from.time()));
                return new Vec3(lerp(eased, from.value().x, to.value().x),
                        lerp(eased, from.value().y, to.value().y),
                        lerp(eased, from.value().z, to.value().z));
            }
            return keys.getLast().value();
        }

        private static double lerp(double delta, double start, double end)
        {
            return start + delta * (end - start);
        }
    }

    public record Pose(Vec3 fistMove, Vec3 fistScale, Vec3 springMove, Vec3 springScale)
    {
    }

    public record Lengths(int wind, int strike, int back, int rest)
    {
        public int period()
        {
            return wind + strike + back + rest;
        }

        /**
         * Counts return and rest ticks less one.
         */
        public int cooldown()
        {
            return back + rest - 1;
        }
    }

    private static Key move(double time, double z, Easing easing)
    {
        return new Key(time, new Vec3(0.0, 0.0, z), easing);
    }

    private static Key scale(double time, double x, double y, double z, Easing easing)
    {
        return new Key(time, new Vec3(x, y, z), easing);
    }

    public static final Track FIST_MOVE = new Track(List.of(
            move(0.0, 0.0, Easing.LINEAR),
            move(0.875, 6.6, Easing.IN_QUAD),
            move(1.45833, 6.6, Easing.LINEAR),
            move(1.54167, -17.2, Easing.IN_ELASTIC),
            move(1.75, -17.2, Easing.LINEAR),
            move(2.08333, 2.6, Easing.OUT_SINE),
            move(2.375, 0.0, Easing.IN_ELASTIC)));

    public static final Track FIST_SCALE = new Track(List.of(
            scale(0.0, 1.0, 1.0, 1.0, Easing.LINEAR),
            scale(0.875, 1.0, 1.0, 1.0, Easing.IN_QUAD),
            scale(1.45833, 1.0, 1.0, 1.0, Easing.LINEAR),
            scale(1.54167, 1.0, 1.0, 1.3, Easing.IN_ELASTIC),
            scale(1.58333, 1.12, 1.1, 0.9, Easing.IN_BOUNCE),
            scale(1.66667, 1.0, 1.0, 1.0, Easing.LINEAR),
            scale(2.375, 1.0, 1.0, 1.0, Easing.IN_ELASTIC)));

    public static final Track SPRING_MOVE = new Track(List.of(
            move(0.0, 0.0, Easing.LINEAR),
            move(0.875, 3.3, Easing.IN_QUAD),
            move(1.45833, 3.3, Easing.LINEAR),
            move(1.54167, -8.7, Easing.IN_ELASTIC),
            move(1.75, -8.7, Easing.LINEAR),
            move(2.08333, 1.3, Easing.OUT_SINE),
            move(2.375, 0.0, Easing.IN_ELASTIC)));

    public static final Track SPRING_SCALE = new Track(List.of(
            scale(0.0, 1.0, 1.0, 1.0, Easing.LINEAR),
            scale(0.875, 1.0, 1.0, 0.2, Easing.IN_QUAD),
            scale(1.45833, 1.0, 1.0, 0.2, Easing.LINEAR),
            scale(1.54167, 0.85, 0.85, 3.1, Easing.IN_ELASTIC),
            scale(1.58333, 1.0, 1.06, 3.1, Easing.LINEAR),
            scale(1.75, 1.0, 1.0, 3.1, Easing.LINEAR),
            scale(2.08333, 1.21, 1.21, 0.69, Easing.OUT_SINE),
            scale(2.375, 1.0, 1.0, 1.0, Easing.IN_ELASTIC)));

    public static Pose pose(double time)
    {
        return new Pose(FIST_MOVE.at(time), FIST_SCALE.at(time), SPRING_MOVE.at(time), SPRING_SCALE.at(time));
    }

    public static float pace(float speed, float minimumSpeed, float fastest, int punchTicks)
    {
        // The cap handed on is at most punchTicks / SOONEST, so a 20-tick punch allows at most
        // 2.0.
        return WeaponCycle.rate(speed, minimumSpeed, Math.min(fastest, punchTicks / (float) SOONEST));
    }

    /**
     * A NaN, infinite or below-1 pace acts as 1, so phases are never stretched. For example, with
     * 55 punch ticks and pace 10 the phases round to 3, 1, 1 and 1. The rest is then raised to 10
     * − 5 = 5, which makes the period 10.
     */
    public static Lengths lengths(int punchTicks, float pace)
    {
        float step = Float.isFinite(pace) ? Math.max(1.0F, pace) : 1.0F;
        int wind = ticks(WIND_TICKS, punchTicks, step);
        int strike = ticks(STRIKE_TICKS, punchTicks, step);
        int back = ticks(RETURN_TICKS, punchTicks, step);
        int rest = Math.max(ticks(REST_TICKS, punchTicks, step), SOONEST - wind - strike - back);
        return new Lengths(wind, strike, back, rest);
    }

    private static int ticks(int share, int punchTicks, float pace)
    {
        // Each phase keeps at least one tick.
        return Math.max(1, Math.round(share * (float) punchTicks / (LOOP_TICKS * pace)));
    }

    public static int perMinute(Lengths lengths)
    {
        // 1200 ticks make a minute at 20 ticks per second; a 55-tick period gives 21.8, rounded to
        // 22.
        return Math.round(1200.0F / lengths.period());
    }

    public static double time(WeaponCycle.Phase phase, float elapsed, Lengths lengths)
    {
        return switch (phase)
            {
                case CHARGING -> WOUND * part(elapsed, lengths.wind());
                case FIRING -> WOUND + (OUT - WOUND) * part(elapsed, lengths.strike());
                case COOLING -> OUT + (BACK - OUT) * part(elapsed, lengths.back());
                // Any other phase sits at the clock's start.
                default -> 0.0;
            };
    }

    /**
     * Winds a clock value back to 0 linearly over back ticks; a negative start counts as 0.
     */
    public static double unwound(double wound, float elapsed, int back)
    {
        return Math.max(0.0, wound) * (1.0 - part(elapsed, back));
    }

    private static double part(float elapsed, int length)
    {
        // A zero or negative length counts as finished, which also keeps the division away from
        // zero.
        return length <= 0 ? 1.0 : Math.clamp(elapsed / (double) length, 0.0, 1.0);
    }

    public static Vec3 zoneStart(Vec3 muzzle, Vec3 aim, Vec3 up)
    {
        // Starts one aim vector behind the muzzle, nudged slightly along up.
        return muzzle.subtract(aim).add(up.scale(0.025000000000000022));
    }

    public static boolean reaches(Vec3 start, Vec3 aim, Vec3 up, AABB body)
    {
        Vec3 side = aim.cross(up);
        // When aim runs along up, the cross product vanishes, so a world axis not parallel to aim
        // stands in.
        if (side.lengthSqr() < 1.0e-8)
        {
            side = aim.cross(Math.abs(aim.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0));
        }
        side = side.normalize();
        Vec3 top = side.cross(aim).normalize();
        double tall = (TOP - FLOOR) / 2.0;
        // Widens the body by a rectangle across the aim, projected onto each world axis, so
        // testing a point or segment against it stands in for testing the whole fist rectangle.
        AABB reached = body.inflate(Math.abs(side.x) * HALF_WIDE + Math.abs(top.x) * tall,
                Math.abs(side.y) * HALF_WIDE + Math.abs(top.y) * tall,
                Math.abs(side.z) * HALF_WIDE + Math.abs(top.z) * tall);
        return reached.contains(start) || reached.clip(start, start.add(aim.scale(REACH))).isPresent();
    }

    public static Vec3 push(Vec3 aim, double strength)
    {
        // The negated test also turns a NaN strength into no push.
        if (!(strength > 0.0) || aim.lengthSqr() < 1.0e-8) return Vec3.ZERO;
        Vec3 way = aim.normalize();
        // Adds lift that is largest for flat aims. A level aim with strength 1 gains 0.3 upward,
        // and a vertical aim gains none.
        return way.scale(strength).add(0.0, LIFT * strength * (1.0 - Math.abs(way.y)), 0.0);
    }
}
