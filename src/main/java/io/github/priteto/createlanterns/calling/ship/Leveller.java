package io.github.priteto.createlanterns.calling.ship;

import org.joml.Matrix3dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The arithmetic of levelling a hull: a torque that turns the hull's up toward the world's,
 * damped on the spin, with a held (integrated) lean term, capped at a given torque.
 *
 * <p>It reports the hull settled once lean and spin are both small, or once the hull has sat at
 * a lean without turning for {@link #STUCK_STEPS} steps.
 */
public final class Leveller {
    /** Top gain on the lean angle. */
    static final double LEAN = 48.0;

    /** Scale of the capped lean gain, and damping on the rocking spin. */
    static final double CHECK = 12.0;

    /** Gain on the held lean. */
    static final double HOLD = 64.0;

    /** Damping on the spin's component about up. */
    static final double SPIN = 3.0;

    /** The most the held lean may ask for, as a share of the torque cap. */
    static final double HOLD_SHARE = 0.6;

    static final double BRAKE = 0.7;

    /** The held lean only grows while the hull turns toward level slower than this. */
    static final double CALM = 0.2;

    /** Leans below this, with spin below {@link #SETTLED_SPIN}, count as settled. */
    static final double SETTLED_LEAN = 0.01;

    /** Spins below this, with lean below {@link #SETTLED_LEAN}, count as settled. */
    static final double SETTLED_SPIN = 0.02;

    /** Steps at a lean with no spin before the hull counts as stalled. */
    static final int STUCK_STEPS = 40;

    /** Rate per second at which the held lean decays while stalled. */
    static final double LET_GO = 1.0;

    private static final Vector3dc UP = new Vector3d(0.0, 1.0, 0.0);

    /** The integrated lean, in hull space, carried across steps. */
    private final Vector3d held = new Vector3d();
    private boolean settled;
    private int stuck;

    /** Clears the held lean and the stall count. */
    public void reset() {
        // The settled flag is left as is and only changes on the next step.
        held.zero();
        stuck = 0;
    }

    /** Whether the last step found the hull settled. */
    public boolean settled() {
        return settled;
    }

    /** How far the hull's up is from the world's, in radians. */
    public static double lean(Quaterniondc orientation) {
        Vector3d up = orientation.transform(new Vector3d(UP));
        // Gives 0 when level, π/2 when on its side and π when upside down.
        return Math.atan2(Math.hypot(up.x, up.z), up.y);
    }

    /**
     * The angular impulse for this step.
     *
     * @param orientation the hull's pose.
     * @param spin        the hull's angular velocity, world-side.
     * @param inertia     the hull's inertia tensor, hull-side.
     * @param step        the step's length, in seconds.
     * @param most        the torque cap.
     * @param out         where the result is written.
     * @return {@code out}, holding the capped torque times the step.
     */
    public Vector3d step(Quaterniondc orientation, Vector3dc spin, Matrix3dc inertia,
                         double step, double most, Vector3d out) {
        Vector3d up = orientation.transform(new Vector3d(UP));
        // The lean axis, scaled to the lean angle; atan2 keeps the angle true past 90°.
        Vector3d lean = new Vector3d(up).cross(UP);
        double across = lean.length();
        double angle = Math.atan2(across, up.y);
        if (across > 1e-9) {
            // Here across is sin(angle), so this rescales the axis to a length equal to the lean
            // angle.
            lean.mul(angle / across);
        } else if (up.y < 0.0) {
            // Fully inverted: no axis of its own, so turn about the hull's horizontal side axis.
            Vector3d side = orientation.transform(new Vector3d(1.0, 0.0, 0.0));
            side.y = 0.0;
            // If the hull's side axis points straight up or down, world x is used instead.
            if (side.lengthSquared() < 1e-12) side.set(1.0, 0.0, 0.0);
            lean.set(side.normalize().mul(Math.PI));
        } else {
            lean.zero();
        }

        double twirl = spin.dot(UP);
        Vector3d rock = new Vector3d(spin).fma(-twirl, UP);
        // Total spin, and how fast the hull is turning toward level.
        double turning = spin.length();
        // This is the rocking spin projected on the lean axis, in radians per second. Zero when
        // level.
        double toward = angle > 1e-9 ? rock.dot(lean) / angle : 0.0;

        // Stalled: leaning but not turning for too many steps in a row.
        stuck = angle > SETTLED_LEAN && turning < SETTLED_SPIN ? stuck + 1 : 0;
        // Stall is reached only after more than STUCK_STEPS in a row, so on the 41st step.
        boolean planted = stuck > STUCK_STEPS;
        // A stalled hull also counts as settled, even though it still leans.
        settled = angle < SETTLED_LEAN && turning < SETTLED_SPIN || planted;

        // Lower the lean gain so the capped torque can still stop the turn in time.
        double pull = LEAN;
        if (angle > 1e-9) {
            Vector3d axis = orientation.transformInverse(new Vector3d(lean)).normalize();
            double resist = axis.dot(inertia.transform(new Vector3d(axis)));
            // With a cap of 3000, resist of 1000 and angle of 1, this gives 12 × √4.2 ≈ 24.6,
            // below LEAN. Heavier hulls and larger leans get a softer pull.
            if (resist > 0.0) pull = Math.min(LEAN, CHECK * Math.sqrt(1.4 * most / resist / angle));
        }
        Vector3d holding = orientation.transform(new Vector3d(held));
        // Only the horizontal part of the held lean is used, so it never adds spin about up.
        holding.y = 0.0;
        Vector3d turn = new Vector3d(lean).mul(pull).fma(HOLD, holding).fma(-CHECK, rock).fma(-SPIN * twirl, UP);
        // The target is turned into hull space because the inertia tensor is hull-side.
        orientation.transformInverse(turn);
        Vector3d torque = inertia.transform(turn, out);
        double strength = torque.length();
        boolean carry = strength > most;
        // Scaling the whole vector keeps its direction and caps only its size.
        if (carry) torque.mul(most / strength);

        if (planted) {
            // Let the held lean drain away while stalled.
            held.mul(Math.max(0.0, 1.0 - LET_GO * step));
        } else if (!carry && toward < CALM) {
            // Accumulate the lean, keeping what it asks within its share of the cap.
            held.add(orientation.transformInverse(new Vector3d(lean)).mul(step));
            double asks = HOLD * inertia.transform(new Vector3d(held), new Vector3d()).length();
            double room = HOLD_SHARE * most;
            // With a cap of 3000, the held lean may ask at most 0.6 × 3000 = 1800. A larger ask
            // scales it down in proportion.
            if (asks > room) held.mul(room / asks);
        }
        // Returns an impulse, not a torque: the capped torque times the step length.
        return torque.mul(step);
    }
}
