package io.github.priteto.createlanterns.util;

/**
 * Easing maths shared by animations, fades and readouts: clamps, smooth steps, the usual in/out
 * curves, a frame-rate independent approach and a damped spring's step response.
 *
 * <p>The curves take a progress from 0 to 1 and clamp it, so a caller may pass a raw ratio.
 */
public final class Ease {
    /** Overshoot of {@link #outBack(float)}: about a tenth past the target. */
    private static final float BACK = 1.70158f;

    private Ease() {}

    public static float clamp01(float x) {
        return x < 0f ? 0f : x > 1f ? 1f : x;
    }

    public static double clamp01(double x) {
        return x < 0.0 ? 0.0 : x > 1.0 ? 1.0 : x;
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    public static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }

    /** Hermite step from 0 at {@code edge0} to 1 at {@code edge1}; flat outside. */
    public static float smoothstep(float edge0, float edge1, float x) {
        // A zero-width step is a hard edge at edge0 rather than a division by zero.
        if (edge1 == edge0) return x < edge0 ? 0f : 1f;
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    public static double smoothstep(double edge0, double edge1, double x) {
        if (edge1 == edge0) return x < edge0 ? 0.0 : 1.0;
        double t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Perlin's smootherstep of a progress: zero slope and zero curvature at both ends. */
    public static float smootherstep(float t) {
        t = clamp01(t);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    public static double smootherstep(double t) {
        t = clamp01(t);
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /** {@link #smootherstep(float)} from 0 at {@code edge0} to 1 at {@code edge1}; flat outside. */
    public static float smootherstep(float edge0, float edge1, float x) {
        if (edge1 == edge0) return x < edge0 ? 0f : 1f;
        return smootherstep((x - edge0) / (edge1 - edge0));
    }

    public static double smootherstep(double edge0, double edge1, double x) {
        if (edge1 == edge0) return x < edge0 ? 0.0 : 1.0;
        return smootherstep((x - edge0) / (edge1 - edge0));
    }

    public static float inCubic(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    public static double inCubic(double t) {
        t = clamp01(t);
        return t * t * t;
    }

    public static float outCubic(float t) {
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    public static double outCubic(double t) {
        double u = 1.0 - clamp01(t);
        return 1.0 - u * u * u;
    }

    public static float inOutCubic(float t) {
        t = clamp01(t);
        if (t < 0.5f) return 4f * t * t * t;
        float u = -2f * t + 2f;
        return 1f - u * u * u / 2f;
    }

    public static double inOutCubic(double t) {
        t = clamp01(t);
        if (t < 0.5) return 4.0 * t * t * t;
        double u = -2.0 * t + 2.0;
        return 1.0 - u * u * u / 2.0;
    }

    public static float inOutSine(float t) {
        return (float) inOutSine((double) t);
    }

    public static double inOutSine(double t) {
        return (1.0 - Math.cos(Math.PI * clamp01(t))) / 2.0;
    }

    /** Ease-out with an overshoot of {@link #BACK}: passes 1 on the way, then settles back to it. */
    public static float outBack(float t) {
        return outBack(t, BACK);
    }

    public static double outBack(double t) {
        return outBack(t, BACK);
    }

    /** Ease-out that overshoots by an amount growing with {@code back}; 0 gives {@link #outCubic}. */
    public static float outBack(float t, float back) {
        return (float) outBack((double) t, (double) back);
    }

    public static double outBack(double t, double back) {
        // u runs from -1 to 0, so the curve starts at 0 and ends at 1 whatever the overshoot.
        double u = clamp01(t) - 1.0;
        return 1.0 + (back + 1.0) * u * u * u + back * u * u;
    }

    /**
     * Moves {@code current} toward {@code target} by exponential decay at {@code rate} per second
     * over {@code seconds}, so the result is the same at any frame rate and never passes the
     * target.
     */
    public static float approach(float current, float target, float rate, float seconds) {
        if (seconds <= 0f) return current;
        return target + (current - target) * (float) Math.exp(-rate * seconds);
    }

    public static double approach(double current, double target, double rate, double seconds) {
        if (seconds <= 0.0) return current;
        return target + (current - target) * Math.exp(-rate * seconds);
    }

    /**
     * A damped spring's step response {@code ticks} after release: 0 at the start, settling on 1,
     * with {@code stiffness} in 1/s² (unit mass) and damping as a fraction of critical. Below a
     * ratio of 1 it overshoots and rings.
     */
    public static float spring(float ticks, float stiffness, float dampingRatio) {
        return (float) spring((double) ticks, (double) stiffness, (double) dampingRatio);
    }

    public static double spring(double ticks, double stiffness, double dampingRatio) {
        if (ticks <= 0.0) return 0.0;
        if (stiffness <= 0.0) return 1.0;
        double t = ticks * SpringSet.TICK_SECONDS;
        double w = Math.sqrt(stiffness);
        double z = Math.max(0.0, dampingRatio);
        if (z < 1.0) {
            double wd = w * Math.sqrt(1.0 - z * z);
            return 1.0 - Math.exp(-z * w * t) * (Math.cos(wd * t) + z / Math.sqrt(1.0 - z * z) * Math.sin(wd * t));
        }
        if (z == 1.0) return 1.0 - Math.exp(-w * t) * (1.0 + w * t);
        // Overdamped: the sum of two decaying exponentials, creeping in without overshoot.
        double s = w * Math.sqrt(z * z - 1.0);
        double r1 = -z * w + s, r2 = -z * w - s;
        return 1.0 - (r2 * Math.exp(r1 * t) - r1 * Math.exp(r2 * t)) / (r2 - r1);
    }
}
