package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.FlightSettings;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Ring flight numbers in one place: gears, energy drain, towing and crash damage, cost and crater size.
 */
public final class FlightLimits
{
    private FlightLimits() { }

    /** Default gear speeds in blocks per second. */
    public static final List<Integer> GEAR_SPEEDS = List.of(25, 50, 75, 100, 150, 200, 300);
    /** Gear step of the default layout. */
    public static final int STEP = 100;
    /** Fastest default speed in blocks per second. */
    public static final double MAX_SPEED = 1000.0D;

    /** Default gears in blocks per tick. */
    public static final double[] GEARS = perTick(Gears.layout(GEAR_SPEEDS, STEP, MAX_SPEED, 1.0D));

    /** Index of the fastest default gear. */
    public static final int TOP_GEAR = GEARS.length - 1;

    /** Fastest default speed in blocks per tick. */
    public static final double TOP_SPEED = MAX_SPEED / 20.0D;

    /** Gears built from the server config. */
    private static final Gears.Cached WORLD = new Gears.Cached(20.0D);

    /** Gravity below which a place counts as weightless. */
    public static final double WEIGHTLESS = 0.01D;

    /** Whether gravity at this height of the level is too weak to matter. */
    public static boolean weightless(final Level level, final double y)
    {
        return Cosmonautics.entityGravity(level, y) < WEIGHTLESS;
    }

    /** The gears from the server config. */
    public static double[] gears()
    {
        final FlightSettings flight = GLConfig.SERVER.flight();
        return WORLD.of(flight.gears(), flight.gearStep(), flight.topSpeed() * 20.0D, 1.0D);
    }

    /** Energy drained per second flying at this speed; the speed counts up to the configured top speed. */
    public static float drain(final double blocksPerSecond)
    {
        final FlightSettings flight = GLConfig.SERVER.flight();
        // The configured top speed is in blocks per tick, hence the × 20. A non-positive or NaN
        // speed drains only the per-second base.
        final double speed = blocksPerSecond > 0.0D ? Math.min(blocksPerSecond, flight.topSpeed() * 20.0D) : 0.0D;
        return flight.energyPerSecond() + flight.energyPerBlock() * (float) speed;
    }

    /** Speed of the given gear, clamped to the configured gears. */
    public static double gear(final int gear)
    {
        final double[] gears = gears();
        // Out-of-range gears snap to the first or last.
        return gears[Mth.clamp(gear, 0, gears.length - 1)];
    }

    /** Index of the fastest configured gear. */
    public static int topGear()
    {
        return gears().length - 1;
    }

    /** How strongly a towed load slows the flight. */
    public static final double TOW_DRAG = 2.0D;

    /** Speed factor when towing {@code load}; a heavier load slows more. */
    public static double towSpeedFactor(final double load)
    {
        // A load of 1 gives a factor of 1/3 and a load of 4 gives 1/5. Negative and non-finite
        // loads count as 0 and give 1.
        return 1.0D / (1.0D + TOW_DRAG * Math.sqrt(Math.max(0.0D, Double.isFinite(load) ? load : 0.0D)));
    }

    /** Slowest impact that counts as a crash, in blocks per tick. */
    public static final double MIN_CRASH_SPEED = 1.0D;

    /** Slowest impact that leaves a crater. */
    public static final double CRATER_MIN_SPEED = 1.0D;

    /** Below this speed a steep impact is a landing. */
    public static final double HERO_LANDING_SPEED = 3.75D;

    /** Crater radius at {@link #CRATER_MIN_SPEED}. */
    public static final double SMALLEST_DENT = 1.0D;
    /** Crater radius at {@link #HERO_LANDING_SPEED}. */
    public static final double DENT_AT_LANDING_SPEED = 1.5D;
    /** Crater radius at top speed. */
    public static final double MAX_CRATER_RADIUS = 96.0D;

    /** Harm per block per tick of impact speed. */
    public static final float DAMAGE_PER_SPEED = 2.0F;

    /** Shield energy per point of harm. */
    public static final float ENERGY_PER_DAMAGE = 0.8F;

    /** Harm of an impact at this speed; 0 for a negative or non-finite speed. */
    public static float harm(final double speed)
    {
        // Speed 25 gives 50 harm.
        return (float) Math.max(0.0D, Double.isFinite(speed) ? speed : 0.0D) * DAMAGE_PER_SPEED;
    }

    /** Energy the shield costs for an impact at this speed. */
    public static float crashCost(final double speed)
    {
        // At 0.8 per point of harm, speed 25 costs 40.
        return harm(speed) * ENERGY_PER_DAMAGE;
    }

    /**
     * Crater radius for an impact at this speed: 0 below {@link #CRATER_MIN_SPEED}, a small dent growing up to
     * {@link #HERO_LANDING_SPEED}, then growing towards {@link #MAX_CRATER_RADIUS} at top speed.
     */
    public static double craterRadius(final double speed)
    {
        // Written as !(speed >= …) so that NaN also gives 0.
        if (!(speed >= CRATER_MIN_SPEED)) return 0.0D;
        if (speed < HERO_LANDING_SPEED)
            return SMALLEST_DENT + 0.5D * (speed - CRATER_MIN_SPEED)
                / (HERO_LANDING_SPEED - CRATER_MIN_SPEED);
        // t runs from 0 at speed 3 to 1 at TOP_SPEED (50), where the radius is 96. Speed 25 gives
        // t ≈ 0.47 and a radius of about 38.6. The floor of 1.5 keeps the lower speeds from
        // dropping below the dent.
        final double t = Math.max(0.0D, Math.min(speed, TOP_SPEED) - 3.0D) / 47.0D;
        return Math.max(DENT_AT_LANDING_SPEED, MAX_CRATER_RADIUS * Math.pow(t, 1.2D));
    }

    /** Blocks per tick as whole blocks per second. */
    public static int perSecond(final double blocksPerTick)
    {
        // For example, 2.5 blocks per tick gives 50.
        return (int) Math.round(blocksPerTick * 20.0D);
    }

    /** Speeds in blocks per second as blocks per tick. */
    private static double[] perTick(final double[] perSecond)
    {
        final double[] perTick = new double[perSecond.length];
        for (int i = 0; i < perSecond.length; i++)
            perTick[i] = perSecond[i] / 20.0D;
        return perTick;
    }
}
