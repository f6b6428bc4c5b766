package io.github.priteto.createlanterns.spectrum;

import io.github.priteto.createlanterns.calling.Ledger;

import java.util.Collection;

/**
 * How lights affect one another. Each light has a signed bearing on every other light, and a
 * light's potency is the product of what the lights worn with it and near it leave of it.
 */
public final class Interplay {

    /** Blue and green strengthen each other. */
    public static final float FEED_BEARING = 0.25f;

    /** Blue weakens red. */
    public static final float QUENCH_BEARING = -0.25f;

    /** Indigo and violet strengthen each other slightly. */
    public static final float KINDLE_BEARING = 0.15f;

    /** A light weakens its listed opposite. */
    public static final float DIM_BEARING = -0.25f;

    /** Black and white weaken each other twice as hard as opposites do. */
    public static final float UNMAKE_BEARING = -0.5f;

    /** The lowest potency a light can be brought to. */
    public static final float LEAST = 0.25f;

    /** The highest potency a light can be raised to. */
    public static final float MOST = 2f;

    /** The smallest factor a single other light can leave. */
    static final double MIN_REMAINING = 0.1;

    /** The share of a radius within which a nearby light acts at full strength. */
    public static final double FULL_STRENGTH_SHARE = 0.25d;

    /** A light at some distance. */
    public record Near(String light, double distance) {}

    private Interplay() {}

    /**
     * The signed effect of light {@code from} on light {@code on}: positive strengthens,
     * negative weakens, zero leaves it as it is. It need not be symmetric.
     */
    public static float bearing(String from, String on) {
        // A light has no bearing on itself, so wearing or standing near the same light leaves it
        // untouched.
        if (from.equals(on)) {
            return 0f;
        }
        if (pair(from, on, "blue", "green")) {
            return FEED_BEARING;
        }
        // Only blue on red is listed here. Red on blue falls through to the opposites check, so
        // the two directions can differ.
        if (from.equals("blue") && on.equals("red")) {
            return QUENCH_BEARING;
        }
        if (pair(from, on, "indigo", "violet")) {
            return KINDLE_BEARING;
        }
        if (pair(from, on, "black", "white")) {
            return UNMAKE_BEARING;
        }
        // Otherwise only a light's listed opposite is weakened.
        return on.equals(Ledger.OPPOSITES.get(from)) ? DIM_BEARING : 0f;
    }

    private static boolean pair(String from, String on, String one, String other) {
        return (from.equals(one) && on.equals(other)) || (from.equals(other) && on.equals(one));
    }

    /** True when both lights weaken each other. */
    public static boolean clash(String a, String b) {
        // Both directions must be negative. A one-way weakening, such as blue on red alone, is not
        // a clash.
        return bearing(a, b) < 0f && bearing(b, a) < 0f;
    }

    /**
     * How much of a nearby light's pull remains at {@code distance}: full strength within
     * {@link #FULL_STRENGTH_SHARE} of the radius, then a smoothstep fall to nothing at its edge.
     */
    public static float reach(double distance, double radius) {
        // Written negated so a NaN distance or radius also gives zero, as do a radius of zero or
        // less and a distance at or past the edge.
        if (!(radius > 0d && distance < radius)) {
            return 0f;
        }
        double full = radius * FULL_STRENGTH_SHARE;
        if (distance <= full) {
            return 1f;
        }
        // t runs from 0 at the full-strength share to 1 at the edge. With radius 8, full is 2;
        // distance 5 gives t 0.5 and reach 1 - 0.25 * 2 = 0.5.
        double t = (distance - full) / (radius - full);
        return (float) (1d - t * t * (3d - 2d * t));
    }

    /**
     * The multiplier on a light's strength, where one means "as if alone". Worn lights act at
     * {@code wornStrength}; nearby lights at {@code nearStrength}, damped by distance. The result
     * is clamped to [{@link #LEAST}, {@link #MOST}].
     */
    public static float potency(
            String light, Collection<String> worn, Collection<Near> near,
            float wornStrength, float nearStrength, double radius) {
        // Starts at one, so with nothing worn or near the light is as if alone.
        double use = 1d;
        for (String other : worn) {
            use *= left(bearing(other, light) * wornStrength);
        }
        // A near strength of zero or less skips nearby lights entirely rather than inverting their
        // bearings.
        if (nearStrength > 0f) {
            for (Near one : near) {
                use *= left(bearing(one.light(), light) * nearStrength * reach(one.distance(), radius));
            }
        }
        // Two worn opposites at strength 1 give 0.75 * 0.75 = 0.5625, inside the range. Many
        // feeding lights stop at 2.
        return (float) Math.clamp(use, LEAST, MOST);
    }

    /** The factor one other light leaves, never below {@link #MIN_REMAINING}. */
    private static double left(float share) {
        // A share of -1 or below would zero or flip the whole product. The floor keeps it at 0.1.
        return Math.max(MIN_REMAINING, 1d + share);
    }
}
