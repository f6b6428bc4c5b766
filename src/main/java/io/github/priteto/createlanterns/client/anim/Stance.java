package io.github.priteto.createlanterns.client.anim;

import net.minecraft.util.Mth;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Leg placement: how far the legs splay for a given drop, where each foot
 * plants, and the resulting leg angles.
 */
public final class Stance {

    /**
     * These scratch vectors are shared, so legs is not reentrant and must not run on two threads
     * at once.
     */
    private static final Vector2f SPREAD = new Vector2f();
    private static final Vector3f HIP = new Vector3f();
    private static final Vector3f TOWARD = new Vector3f();
    private static final Vector3f LEG = new Vector3f();
    private static final Vector3f MODEL = new Vector3f();

    private Stance() {}

    /**
     * The leg splay angle needed to lower the hips by {@code drop}.
     */
    public static float legSplay(float drop) {
        // Drop 0 gives splay 0 and drop 0.703125 gives π/2. Any drop of 1.40625 or more gives π,
        // and a negative drop clamps to 0.
        float cosTheta = 1f - drop / 0.703125f;
        return (float) Math.acos(Mth.clamp(cosTheta, -1f, 1f));
    }

    /**
     * One leg's swing and sideways angle for the given splay and forward
     * fraction, written into {@code out} as (x, z).
     */
    public static Vector2f spread(float splay, float forward, boolean right, Vector2f out) {
        float f = Mth.clamp(forward, -1f, 1f);
        float swing = -f * splay;
        // Sideways angle that keeps the total splay with this much swing.
        float abduction = (float) Math.acos(Mth.clamp(
                Mth.cos(splay) / Math.max(1e-4f, Mth.cos(swing)), -1f, 1f));
        // Abduction is positive for the right leg and negative for the left.
        return out.set(swing, abduction * (right ? 1f : -1f));
    }

    /** Unit leg direction from {@code hip}: pointed down enough to cover the
     *  hip's height along {@code up}, the rest toward {@code toward}. */
    public static Vector3f plant(Vector3fc hip, Vector3fc toward, Vector3fc up, Vector3f out) {
        float height = hip.dot(up);
        // up is treated as unit length. drop² + g² = 1 keeps the result unit length whenever a
        // horizontal direction exists.
        float drop = Mth.clamp(height / 0.703125f, -1f, 1f);
        // `toward` projected onto the plane perpendicular to `up`
        float t = toward.dot(up);
        float gx = toward.x() - up.x() * t, gy = toward.y() - up.y() * t, gz = toward.z() - up.z() * t;
        float mag = Mth.sqrt(gx * gx + gy * gy + gz * gz);
        float g = Mth.sqrt(Math.max(0f, 1f - drop * drop));
        // In that case the result is just -up·drop.
        if (mag < 1e-5f) { gx = gy = gz = 0f; g = 0f; } // no horizontal direction
        else { gx /= mag; gy /= mag; gz /= mag; }
        return out.set(-up.x() * drop + gx * g, -up.y() * drop + gy * g, -up.z() * drop + gz * g);
    }

    /**
     * Computes both legs' angles from the body frame and writes them into
     * {@code pose} (right leg from index 16, left leg from index 19).
     *
     * @param splay from {@link #legSplay}
     */
    public static void legs(BodyFrame frame, Vector3fc up, float splay,
                            float rightForward, float leftForward, float[] pose) {
        for (int leg = 0; leg < 2; leg++) {
            boolean right = leg == 0;
            // pose must hold at least 22 floats. Each leg writes (x, 0, z), the right leg at 16–18
            // and the left at 19–21.
            int limb = right ? 16 : 19;
            spread(splay, right ? rightForward : leftForward, right, SPREAD);

            frame.body(BodyFrame.hip(right, HIP), HIP);
            // The leg tip for the spread, carried through the frame's turn.
            Vector3f model = BodyFrame.tip(SPREAD.x, 0f, SPREAD.y);
            frame.turn().transform(TOWARD.set(-model.x, -model.y, model.z));
            plant(HIP, TOWARD, up, LEG);
            Vector2f angles = BodyFrame.angles(frame.bodyToModel(LEG, MODEL), 0f);
            pose[limb] = angles.x;
            pose[limb + 1] = 0f;
            pose[limb + 2] = angles.y;
        }
    }
}
