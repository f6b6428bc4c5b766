package io.github.priteto.createlanterns.client.grip;

/**
 * A spring-damper that lets the held point of a beam lag behind its anchor and swing back into place,
 * giving the beam the weight of a rope.
 *
 * <p>The solve is the closed-form solution of a damped oscillator rather than a stepped integrator, so the
 * result does not depend on the frame rate beyond the per-step clamp.
 */
public final class BeamBow {
    /** Spring stiffness (1/s^2). */
    public static final double STIFFNESS = 110.0;
    /** c / (2*sqrt(k)); below 1, so the bow is underdamped and swings before it settles. */
    public static final double DAMPING_RATIO = 0.45;

    /**
     * Decay rate ζ·sqrt(k): 0.45 · sqrt(110) ≈ 4.72 per second.
     */
    private static final double DECAY = DAMPING_RATIO * Math.sqrt(STIFFNESS);
    // sqrt(1 - DAMPING_RATIO^2) is the damped frequency factor.
    private static final double SWING = Math.sqrt(STIFFNESS) * Math.sqrt(0.7975);

    /** The longest step integrated at once; longer frames are clamped to this. */
    public static final double MAX_STEP_SECONDS = 0.05;
    /** The bow never displaces the held point farther than this fraction of the rope's current length. */
    public static final double MAX_BOW_FRACTION = 0.22;
    /** Absolute cap on the bow's displacement, in blocks. */
    public static final double MAX_BOW_BLOCKS = 3.0;

    private double x, y, z;
    private double vx, vy, vz;
    private double restX, restY, restZ;
    private boolean placed;

    public boolean placed() {
        return placed;
    }

    /**
     * Drops the bow on the anchor with no sag and the given velocity.
     */
    public void place(double rx, double ry, double rz, double rvx, double rvy, double rvz) {
        // The bow starts on the anchor, so offset() reads 0 until the next step.
        x = restX = rx;
        y = restY = ry;
        z = restZ = rz;
        vx = rvx;
        vy = rvy;
        vz = rvz;
        placed = true;
    }

    /**
     * Advances one frame toward the new anchor. The anchor's velocity is derived from how far it moved
     * since the last step.
     *
     * @param gap current rope length; scales how far the bow may hang from the anchor.
     */
    public void step(double rx, double ry, double rz, double dt, double gap) {
        // The first step after construction only places the bow. No velocity is derived, since
        // there is no earlier anchor.
        if (!placed) {
            place(rx, ry, rz, 0, 0, 0);
            return;
        }
        // Long frames are shortened to 50 ms, so a hitch does not fling the bow.
        dt = Math.min(dt, MAX_STEP_SECONDS);
        // The negated test also catches NaN, and it keeps solve() from dividing by a zero dt.
        if (!(dt > 0)) {
            // No time passed: shift the bow with the anchor and keep its own motion.
            x += rx - restX;
            y += ry - restY;
            z += rz - restZ;
            restX = rx;
            restY = ry;
            restZ = rz;
            return;
        }
        // The anchor's velocity over this step. It is kept so the clamp below can judge motion
        // relative to the anchor.
        double rvx = (rx - restX) / dt;
        double rvy = (ry - restY) / dt;
        double rvz = (rz - restZ) / dt;
        // The rest point must still hold the previous anchor here. solve() reads the offset and
        // the anchor's travel from it.
        solve(rx, ry, rz, dt);
        restX = rx;
        restY = ry;
        restZ = rz;

        // Cap how far the bow may hang from the anchor, scaled by the rope's length.
        double most = Math.min(MAX_BOW_FRACTION * Math.max(0, gap), MAX_BOW_BLOCKS);
        double ox = x - rx, oy = y - ry, oz = z - rz;
        double off = Math.sqrt(ox * ox + oy * oy + oz * oz);
        // Since most >= 0, off is strictly positive inside this branch, so the divisions below are
        // defined.
        if (off > most) {
            double nx = ox / off, ny = oy / off, nz = oz / off;
            x = rx + nx * most;
            y = ry + ny * most;
            z = rz + nz * most;
            // Only the motion that would carry it further out is removed.
            double outward = (vx - rvx) * nx + (vy - rvy) * ny + (vz - rvz) * nz;
            // Inward motion relative to the anchor is kept, so the bow can still swing back.
            if (outward > 0) {
                vx -= outward * nx;
                vy -= outward * ny;
                vz -= outward * nz;
            }
        }
    }

    /**
     * Exact solution of {@code u" = -k*u - c*u'} over {@code dt} with {@code u} measured from the rest
     * point, in the frame moving with the anchor's velocity across the step.
     */
    private void solve(double tx, double ty, double tz, double dt) {
        // Requires dt > 0. step() only calls this after checking that.
        double d = Math.exp(-DECAY * dt);
        double cos = Math.cos(SWING * dt);
        double sin = Math.sin(SWING * dt);

        double ox = x - restX, oy = y - restY, oz = z - restZ;
        // Velocity relative to the anchor, which is taken to move in a straight line from the old
        // rest point to (tx..) during dt.
        double rvx = vx - (tx - restX) / dt;
        double rvy = vy - (ty - restY) / dt;
        double rvz = vz - (tz - restZ) / dt;

        // The underdamped solution u(t) = e^(-ζωt)(u0·cos ωd·t + (v0 + ζω·u0)/ωd·sin ωd·t), with
        // the offset now measured from the new anchor.
        x = tx + d * (ox * cos + (rvx + DECAY * ox) / SWING * sin);
        y = ty + d * (oy * cos + (rvy + DECAY * oy) / SWING * sin);
        z = tz + d * (oz * cos + (rvz + DECAY * oz) / SWING * sin);
        // The derivative of the same solution, plus the anchor's velocity to return to the world
        // frame.
        vx = (tx - restX) / dt + d * (rvx * cos - (STIFFNESS * ox + DECAY * rvx) / SWING * sin);
        vy = (ty - restY) / dt + d * (rvy * cos - (STIFFNESS * oy + DECAY * rvy) / SWING * sin);
        vz = (tz - restZ) / dt + d * (rvz * cos - (STIFFNESS * oz + DECAY * rvz) / SWING * sin);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    /** How far the bow currently hangs from its rest anchor. */
    public double offset() {
        // After a step, the rest point equals the latest anchor.
        double sx = x - restX, sy = y - restY, sz = z - restZ;
        return Math.sqrt(sx * sx + sy * sy + sz * sz);
    }
}
