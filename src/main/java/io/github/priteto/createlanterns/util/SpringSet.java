package io.github.priteto.createlanterns.util;

/**
 * A fixed set of damped springs pulling positions toward drive targets, with velocity carried
 * across ticks.
 *
 * <p>Each channel is integrated in as many substeps as its stiffness needs to stay stable, so a
 * stiff channel settles quickly without overshooting itself.
 *
 * <p>The previous state is kept too, so {@link #sample} can render between two ticks as the cubic
 * Hermite through both states — position and velocity stay continuous at any frame rate.
 */
public final class SpringSet {
    /** Seconds in one server tick — the interval {@link #tick} is stepped at. */
    public static final float TICK_SECONDS = 0.05f;

    /** Largest {@code sqrt(stiffness) * dt} allowed in one integration substep. */
    private static final float MAX_SWING_PER_STEP = 0.25f;

    private final float[] position, velocity, previousPosition, previousVelocity;
    private final float[] stiffness, damping;

    public SpringSet(int size) {
        position = new float[size];
        velocity = new float[size];
        previousPosition = new float[size];
        previousVelocity = new float[size];
        stiffness = new float[size];
        damping = new float[size];
        // Defaults to stiffness 40, critically damped.
        tune(0, size, 40.0f, 1.0f);
    }

    public int size() {
        return position.length;
    }

    /**
     * The spring's response over {@code [from, to)}: stiffness in 1/s², damping as a fraction of
     * critical.
     */
    public void tune(int from, int to, float stiffness, float dampingRatio) {
        for (int i = from; i < to; i++) {
            this.stiffness[i] = stiffness;
            // Critical damping for unit mass is 2·√k. For k = 40 that is about 12.65 at a ratio of
            // 1.
            this.damping[i] = 2 * dampingRatio * (float) Math.sqrt(stiffness);
        }
    }

    /**
     * Advances one tick toward the driven {@code target}, snapshotting the old state first so
     * {@link #sample} can hermite smoothly across the tick.
     */
    public void tick(float[] target) {
        // Must come before integrating, since sample() interpolates from this snapshot to the new
        // state.
        System.arraycopy(position, 0, previousPosition, 0, position.length);
        System.arraycopy(velocity, 0, previousVelocity, 0, velocity.length);
        for (int i = 0; i < position.length; i++) {
            float k = stiffness[i];
            float c = damping[i];
            // k = 40 gives √40 · 0.05 / 0.25 ≈ 1.26, so 2 substeps; k = 400 gives 4.
            int steps = Math.max(1, (int) Math.ceil(Math.sqrt(k) * TICK_SECONDS / MAX_SWING_PER_STEP));
            float dt = TICK_SECONDS / steps;
            float x = position[i];
            float v = velocity[i];
            float goal = target[i];
            for (int s = 0; s < steps; s++) {
                // Velocity is updated before position, so position uses the new velocity. Swapping
                // these two lines lets a stiff spring gain energy each step.
                v += (k * (goal - x) - c * v) * dt;
                x += v * dt;
            }
            position[i] = x;
            velocity[i] = v;
        }
    }

    /** Pins {@code channel} dead at {@code value} — no settling, the state is simply there. */
    public void snap(int channel, float value) {
        // previous is pinned too, so sample() does not sweep in from the old position.
        previousPosition[channel] = position[channel] = value;
        previousVelocity[channel] = velocity[channel] = 0.0f;
    }

    /** {@link #snap(int, float)} for every channel — entering a state already at rest. */
    public void snapAll(float[] values) {
        for (int i = 0; i < position.length; i++) snap(i, values[i]);
    }

    /** Adds {@code rate} to {@code channel}'s velocity (per second) without moving its position. */
    public void kick(int channel, float rate) {
        // Changes the end tangent that sample() uses straight away, and the motion from the next
        // tick.
        velocity[channel] += rate;
    }

    /** The current position (read {@link #sample} to render). */
    public float value(int channel) {
        return position[channel];
    }

    /** Units per second. */
    public float velocity(int channel) {
        return velocity[channel];
    }

    /** The spring at {@code partialTick} between the previous and working states, continuous across ticks. */
    public float sample(int channel, float partialTick) {
        // The curve's parameter spans one tick, so per-second velocities are scaled to per-tick
        // tangents.
        return hermite(previousPosition[channel], previousVelocity[channel] * TICK_SECONDS,
                position[channel], velocity[channel] * TICK_SECONDS, Ease.clamp01(partialTick));
    }

    /** Cubic Hermite from {@code p0} to {@code p1} with end tangents {@code m0},{@code m1}. */
    public static float hermite(float p0, float m0, float p1, float m1, float t) {
        float t2 = t * t, t3 = t2 * t;
        // At t = 0 this returns p0 and at t = 1 it returns p1.
        return (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m0
                + (-2 * t3 + 3 * t2) * p1 + (t3 - t2) * m1;
    }
}
