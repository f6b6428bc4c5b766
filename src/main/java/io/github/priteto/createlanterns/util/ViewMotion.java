package io.github.priteto.createlanterns.util;

/**
 * Closed-form motion profiles and deterministic lattice noise for the held lantern's motion.
 *
 * <p>Pure math, framework-free: times in, signals out; the caller owns the amplitudes.
 */
public final class ViewMotion {
    /**
     * Weight and rate of {@link #noise}'s second octave; the sum is normalised by
     * {@code 1 + SECOND_OCTAVE_WEIGHT}.
     */
    private static final float SECOND_OCTAVE_WEIGHT = 0.35f;
    private static final float SECOND_OCTAVE_RATE = 2.1f;

    /** The slope ceiling of {@link #noise}. */
    public static final float NOISE_MAX_SLOPE = 4.8194437f;

    private ViewMotion() {
    }

    /**
     * One decaying arrival. Zero, rising to 1 at {@code peak}, back toward zero — equal
     * {@code t/peak} is equal value, so stretching the span stretches the whole shape.
     */
    public static float kick(float t, float peak) {
        if (t <= 0 || peak <= 0) return 0;
        float x = t / peak;
        // x·e^(1-x) peaks at exactly 1 when x = 1; at twice the peak time it is about 0.736.
        return x * (float) Math.exp(1 - x);
    }

    /**
     * {@link #kick}'s shape up to its peak at {@code rise}, then falling from 1 to 0 along a
     * fifth-order smootherstep by {@code settle}.
     */
    public static float jolt(float t, float rise, float settle) {
        if (t <= 0) return 0;
        // Both pieces equal 1 at rise, so the curve is continuous there. If settle ≤ rise it drops
        // to 0 right at rise.
        if (t < rise) return kick(t, rise);
        if (t >= settle) return 0;
        float x = (t - rise) / (settle - rise);
        return 1 - smootherstep(x);
    }

    /** An underdamped oscillation from 0, normalised so its first peak sits at exactly 1. */
    public static float bounce(float t, float w, float z) {
        if (t <= 0) return 0;
        double wd = w * Math.sqrt(1 - z * z), decay = z * w;
        // Requires 0 ≤ z < 1 and w > 0; z ≥ 1 makes wd NaN.
        double peakAt = Math.atan2(wd, decay) / wd; // dx/dt = 0, solved
        double peak = Math.exp(-decay * peakAt) * Math.sin(wd * peakAt);
        return (float) (Math.exp(-decay * t) * Math.sin(wd * t) / peak);
    }

    /** The damped spring's release from 1 — 1 at and before 0, decaying toward 0; {@code z < 1}, {@code w > 0}. */
    public static float settle(float t, float w, float z) {
        if (t <= 0) return 1;
        double wd = w * Math.sqrt(1 - z * z), decay = z * w;
        // The sine term gives zero slope at t = 0, so the release starts flat from 1.
        return (float) (Math.exp(-decay * t) * (Math.cos(wd * t) + decay / wd * Math.sin(wd * t)));
    }

    /**
     * Deterministic two-octave value noise approximately in {@code -1..1}, continuous in
     * {@code phase}: each octave is integer lattice points joined by {@link #smootherstep}.
     */
    public static float noise(int seed, double phase) {
        float slow = wander(seed, phase);
        // A derived seed and the 0.37 phase shift keep the quick lattice from lining up with the
        // slow one.
        float quick = wander(seed * 31 + 0x5BD1E995, phase * SECOND_OCTAVE_RATE + 0.37);
        // Each octave lies in [-1, 1), so dividing by 1.35 keeps the sum there too.
        return (slow + SECOND_OCTAVE_WEIGHT * quick) / (1 + SECOND_OCTAVE_WEIGHT);
    }

    /** One octave of {@link #noise}: a lattice value per integer step, blended between them. */
    private static float wander(int seed, double phase) {
        double floor = Math.floor(phase);
        // Floor before the cast, so negative phases step down: -0.3 gives step -1 and fraction
        // 0.7.
        long step = (long) floor;
        float a = latticeValue(seed, step), b = latticeValue(seed, step + 1);
        return a + (b - a) * smootherstep((float) (phase - floor));
    }

    /** A hashed lattice value in {@code [-1, 1)}. */
    private static float latticeValue(int seed, long step) {
        long h = step * 0x9E3779B97F4A7C15L + seed * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits map to [0, 1) as a double, then to [-1, 1).
        return (float) ((h >>> 11) * (1 / (double) (1L << 53))) * 2 - 1;
    }

    /** Smoothstep's fifth-order sibling: zero first and second derivative at both ends. */
    public static float smootherstep(float x) {
        float t = Ease.clamp01(x);
        // 6t⁵ − 15t⁴ + 10t³; 0.5 maps to 0.5.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }
}
