package io.github.priteto.createlanterns.ring;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** One held body's motion: a damped spring toward a goal under an
 *  acceleration ceiling, integrated in substeps each tick. The measured
 *  position can be blended with the predicted one by a trust factor, and
 *  recent steps can be replayed to make up for position latency. */
public final class GripMotion {
    /**
     * Tick length in seconds, so velocities are per second and each substep is 0.0125 s.
     */
    private static final double TICK = 0.05;
    /** Integration substeps per tick. */
    private static final int SUBSTEPS = 4;
    /** Longest step returned per tick. */
    public static final double MAX_STEP = 2.5;

    /** Deepest latency that can be replayed, in ticks. */
    public static final int MAX_LATENCY_TICKS = 20;

    private final double stiffness;
    private final double damping;
    private final double trust;
    private final Vector3d at = new Vector3d();
    private final Vector3d velocity = new Vector3d();
    /** Last step delivered. */
    private final Vector3d told = new Vector3d();
    /** Recent deliveries, newest first. */
    private final Vector3d[] history = new Vector3d[MAX_LATENCY_TICKS];
    private int recorded;

    public GripMotion(org.joml.Vector3dc centre, org.joml.Vector3dc velocity,
                      double stiffness, double damping, double trust) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.trust = trust;
        this.at.set(centre);
        this.velocity.set(velocity);
    }

    /** Advance one tick without replaying any latency. */
    public org.joml.Vector3d step(org.joml.Vector3dc centre, org.joml.Vector3dc moved,
                                  org.joml.Vector3dc goal, org.joml.Vector3dc goalVelocity,
                                  double accel, double gravity) {
        return step(centre, moved, goal, goalVelocity, accel, gravity, 0);
    }

    /**
     * @param centre    the body's newest measured centre
     * @param moved     how far it moved since the previous read
     * @param goal      the centre the spring pulls toward
     * @param behind    ticks of position latency to replay; {@code 0} drives
     *                  the body from the newest centre
     * @return the displacement to apply this tick, at most {@link #MAX_STEP} long
     */
    public org.joml.Vector3d step(org.joml.Vector3dc centre, org.joml.Vector3dc moved,
                                  org.joml.Vector3dc goal, org.joml.Vector3dc goalVelocity,
                                  double accel, double gravity, int behind) {
        // Add back the steps already delivered but not yet visible in the centre.
        org.joml.Vector3d where = new org.joml.Vector3d(centre);
        // Replay is limited by recorded, so history slots never written are never read. Only the
        // newest behind steps are added.
        for (int i = 0; i < Math.min(Math.min(behind, recorded), MAX_LATENCY_TICKS); i++) {
            where.add(history[i]);
        }
        // An axis that moved much less than it was told, while the spring
        // still pushes that way, was blocked: adopt the speed it really had.
        if (trust >= 1.0) for (int axis = 0; axis < 3; axis++) {
            double wanted = told.get(axis), got = moved.get(axis);
            if (Math.abs(wanted) > 0.001
                    && got / wanted < 0.5
                    && Math.signum(velocity.get(axis)) == Math.signum(wanted)) {
                velocity.setComponent(axis, got / TICK);
            }
        }
        // Blend the measured position with the predicted one by trust.
        org.joml.Vector3d start =
                new org.joml.Vector3d(where).sub(at).mul(trust).add(at);
        org.joml.Vector3d position = new org.joml.Vector3d(start);
        org.joml.Vector3d pull = new org.joml.Vector3d();
        double h = TICK / SUBSTEPS;
        for (int i = 0; i < SUBSTEPS; i++) {
            // a = stiff*(goal - p) + damp*(gv - v); gravity is compensated
            // before clamping to the ceiling and applied again afterwards.
            pull.set(goal).sub(position).mul(stiffness);
            pull.add(new org.joml.Vector3d(goalVelocity).sub(velocity).mul(damping));
            pull.y += gravity;
            pull.set(
                    Math.clamp(pull.x, -accel, accel),
                    Math.clamp(pull.y, -accel, accel),
                    Math.clamp(pull.z, -accel, accel));
            pull.y -= gravity;
            // Velocity is updated before position, so each position step uses the velocity that
            // was just updated.
            velocity.fma(h, pull);
            position.fma(h, velocity);
        }

        // The prediction keeps the unclamped position, even when the returned step is cut to
        // MAX_STEP.
        at.set(position);
        // The step is measured from the latency-corrected position, not from the blended start.
        org.joml.Vector3d step = new org.joml.Vector3d(position).sub(where);
        if (step.length() > MAX_STEP) step.normalize(MAX_STEP);
        told.set(step);
        // This shifts the history so it stays newest first; the oldest entry drops off.
        System.arraycopy(history, 0, history, 1, MAX_LATENCY_TICKS - 1);
        history[0] = new org.joml.Vector3d(step);
        recorded = Math.min(recorded + 1, MAX_LATENCY_TICKS);
        return step;
    }

    /** Current spring velocity, per second. */
    public org.joml.Vector3dc velocity() { return velocity; }

    /** Last step delivered. */
    public org.joml.Vector3dc told() { return told; }
}
