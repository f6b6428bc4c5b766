package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.util.SpringSet;

import org.joml.Quaternionf;
import org.joml.Vector2f;

/**
 * A held body's sway: a damped spring tip pushed opposite to the change in the body's own
 * movement, and flung by sudden jolts.
 */
public final class HeldSway {

    static final float STIFFNESS = 35;
    /**
     * Four tenths of critical damping (2√k for unit mass), about 4.73, so the tip overshoots and
     * wobbles.
     */
    static final float DAMPING = 0.8f * (float) Math.sqrt(STIFFNESS);
    static final float SWING = 0.3f;
    static final float MOST = 0.45f;
    static final float GRAVITY = 0.08f;
    static final float SMOOTHING = 0.4f;
    static final float BLOW = 0.25f;
    static final float FLING = 0.6f;
    static final float MAX_FLING = 6f;

    /** A move longer than this in one tick is taken as a teleport. */
    private static final double TELEPORT = 6;
    private static final int SUBSTEPS = 4;
    /**
     * A 0.05 s tick split in four. Rates are per second, which is why sample and gathering scale
     * by 0.05.
     */
    private static final float STEP = 0.05f / SUBSTEPS;

    /** The spring's tip and rate, now and a tick before, for interpolating between them. */
    final float[] tip = new float[2];
    final float[] rate = new float[2];
    final float[] tipBefore = new float[2];
    final float[] rateBefore = new float[2];
    private double lastX;
    private double lastZ;
    private double pushX;
    private double pushZ;
    private boolean known;

    public void step(double dx, double dz, float scale, boolean pinned) {
        // Keep last tick's state for sampling.
        System.arraycopy(tip, 0, tipBefore, 0, 2);
        System.arraycopy(rate, 0, rateBefore, 0, 2);
        // A jump this long drops the history, so it neither pushes nor flings.
        if (dx * dx + dz * dz > TELEPORT * TELEPORT) known = false;
        // This is the change in per-tick movement, in effect the acceleration, and it is zero on
        // the first step.
        double moved = known ? dx - lastX : 0;
        double turned = known ? dz - lastZ : 0;
        lastX = dx;
        lastZ = dz;
        known = true;
        // Smooth the change in movement.
        pushX += (moved - pushX) * SMOOTHING;
        pushZ += (turned - pushZ) * SMOOTHING;
        float tipX = 0;
        float tipZ = 0;
        // A pinned body doesn't sway.
        if (!pinned && scale > 0) {
            // The rest point leans opposite the acceleration: 0.02 gives -0.02 / 0.08 × 0.3 =
            // -0.075.
            tipX = (float) (-pushX / GRAVITY) * SWING * scale;
            tipZ = (float) (-pushZ / GRAVITY) * SWING * scale;
            float size = (float) Math.sqrt(tipX * tipX + tipZ * tipZ);
            float most = MOST * scale;
            if (size > most) {
                tipX *= most / size;
                tipZ *= most / size;
            }
            // A sudden jolt flings the tip the other way.
            double speed = Math.sqrt(moved * moved + turned * turned);
            // A jolt of 0.5 kicks the rate by min(6, 0.6 × 0.5 / 0.08) = 3.75, times the scale.
            if (speed > BLOW) {
                float force = (float) Math.min(MAX_FLING, FLING * speed / GRAVITY) * scale;
                rate[0] -= (float) (moved / speed) * force;
                rate[1] -= (float) (turned / speed) * force;
            }
        }
        for (int i = 0; i < SUBSTEPS; i++) {
            // The rate updates first and the tip then moves with the new rate.
            rate[0] += ((tipX - tip[0]) * STIFFNESS - rate[0] * DAMPING) * STEP;
            rate[1] += ((tipZ - tip[1]) * STIFFNESS - rate[1] * DAMPING) * STEP;
            tip[0] += rate[0] * STEP;
            tip[1] += rate[1] * STEP;
        }
        float size = (float) Math.sqrt(tip[0] * tip[0] + tip[1] * tip[1]);
        if (size > MOST) { // keep the tip within MOST, dropping its outward rate
            float unit0 = tip[0] / size;
            float unit1 = tip[1] / size;
            tip[0] = unit0 * MOST;
            tip[1] = unit1 * MOST;
            float into = rate[0] * unit0 + rate[1] * unit1;
            if (into > 0) {
                rate[0] -= into * unit0;
                rate[1] -= into * unit1;
            }
        }
    }

    /** The spring's tip between last tick and this one, on a cubic. */
    public Vector2f sample(float partialTick, Vector2f out) {
        float t = Math.clamp(partialTick, 0, 1);
        // Rates are per second; times 0.05 they become per-tick tangents for t across one tick.
        return out.set(SpringSet.hermite(tipBefore[0], rateBefore[0] * 0.05f, tip[0], rate[0] * 0.05f, t),
                SpringSet.hermite(tipBefore[1], rateBefore[1] * 0.05f, tip[1], rate[1] * 0.05f, t));
    }

    /** The spring's rate change over the last tick, per second. */
    public Vector2f gathering(Vector2f out) {
        return out.set((rate[0] - rateBefore[0]) / 0.05f, (rate[1] - rateBefore[1]) / 0.05f);
    }

    /** Whether the tip is at rest, now and the tick before. */
    public boolean still() {
        return Math.abs(tip[0]) + Math.abs(tip[1]) + Math.abs(tipBefore[0]) + Math.abs(tipBefore[1]) < 1e-4f
                && Math.abs(rate[0]) + Math.abs(rate[1]) < 1e-3f;
    }

    /**
     * The tip offset as a rotation about the horizontal axis perpendicular to it, by its
     * length. Identity at rest.
     */
    public static Quaternionf turn(float x, float z, Quaternionf out) {
        float length = (float) Math.sqrt(x * x + z * z);
        if (length < 1e-6f) return out.identity();
        // The axis is horizontal and perpendicular to the tip; the angle is the length in radians.
        return out.rotationAxis(length, -z / length, 0, x / length);
    }
}
