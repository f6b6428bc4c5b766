package io.github.priteto.createlanterns.client.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Places a ring model on a finger of the player's arm model, on the arm as seen in first person, or
 * floating in the air facing the viewer. Arm positions are in model pixels; {@code slim} picks the
 * three-pixel arm, otherwise four, and {@code left} picks the hand.
 */
public final class RingFit {
    /** The ring's width across a four-pixel hand, in pixels. */
    static final float ACROSS = 1.5f;
    /** The ring's height on the arm, in pixels. */
    static final float KNUCKLE_HEIGHT = 8.4f;
    static final float FIRST_FINGER_OFFSET = 0.45f;
    static final float GAP = 0.1f;
    /** Depth past the band's front within which a part counts as part of the plate. */
    static final float PLATE = 0.25f;
    /** How far a plain ring's seat sinks from the plate's back toward the signet face. */
    public static final float SIGNET_SINK = 0.6f;
    public static final float LOW = -1;
    public static final float TALL_HEIGHT = 0.8f;
    /** The most a raised ring is lifted. */
    public static final float MOST_TALL_HEIGHT = 4;
    /** The ring's depth on the arm, in pixels. */
    static final float FRONT = -2;
    public static final float SUIT_LIFT = 0.57f;
    /** Scale of the patch drawn behind the ring, per pixel of arm width over four. */
    static final float BEHIND = 1.6f;
    /** How far behind the ring the patch sits. */
    static final float HAND_GAP = 0.03f;

    private RingFit() {}

    /** {@link #place(RingGeometry, boolean, boolean, int, float, float, Matrix4f)} with the plain seat. */
    public static Matrix4f place(RingGeometry geometry, boolean slim, boolean left, int finger, float raiseLength, Matrix4f into) {
        return place(geometry, slim, left, finger, raiseLength, -1, into);
    }

    /**
     * Places the ring on {@code finger} of the arm model, pushed {@code raiseLength} out from the hand;
     * a non-negative {@code rise} lifts it off the finger (see {@link #seat}).
     */
    public static Matrix4f place(RingGeometry geometry, boolean slim, boolean left, int finger, float raiseLength, float rise, Matrix4f into) {
        float width = slim ? 3 : 4;
        float base = width / 4;
        // Left arm: the outer edge is at -1. Right arm: it is at 1 - width, so -3 for a four-pixel
        // arm and -2 for a three-pixel arm.
        float outer = left ? -1 : 1 - width;
        float centre = outer + width / 2;
        float side = left ? -1 : 1;
        // Finger 0 gives 0.45, finger 1 gives -1.15 and finger 2 gives -2.75, scaled by base.
        float reach = FIRST_FINGER_OFFSET - finger * 1.6f;
        // Right four-pixel arm, finger 0: centre -1, plus 0.45, gives -0.55.
        float across = centre + side * reach * base;
        // A four-pixel hand and a model 3 units across give 0.5. The floor of 0.01 avoids dividing
        // by zero.
        float scale = ACROSS * base / Math.max(0.01f, geometry.across());
        Vector3f axis = geometry.fingerAxis();
        float sink = seat(geometry, rise, scale);
        // Read bottom-up: the finger axis and seat depth move to the origin, then the model is
        // scaled, turned upside down about Z and moved onto the finger.
        return into.translation(across, KNUCKLE_HEIGHT, FRONT - raiseLength)
                .rotateZ((float) Math.PI)
                .scale(scale)
                .translate(-axis.x(), -axis.y(), -sink);
    }

    /** {@link #placeInView(RingGeometry, boolean, boolean, int, float, float, Matrix4f)} with the plain seat. */
    public static Matrix4f placeInView(RingGeometry geometry, boolean slim, boolean left, int finger, float raiseLength, Matrix4f into) {
        return placeInView(geometry, slim, left, finger, raiseLength, -1, into);
    }

    /**
     * Places the ring on the side of the arm as drawn in first person, turned a quarter towards the hand's
     * outside; a non-negative {@code rise} lifts it off the finger (see {@link #seat}).
     */
    public static Matrix4f placeInView(RingGeometry geometry, boolean slim, boolean left, int finger, float raiseLength, float rise, Matrix4f into) {
        float width = slim ? 3 : 4;
        float base = width / 4;
        float side = left ? 1 : -1;
        // The arm's outer face, pushed further out by raiseLength: 3 for a left four-pixel arm and
        // -3 for a right one.
        float wide = (left ? -1 + width : 1 - width) + side * raiseLength;
        // Finger 0 sits 0.8 * base below, and every other finger 0.8 * base above.
        float eyeUp = (finger == 0 ? -0.5f : 0.5f) * 1.6f * base;
        float scale = ACROSS * base / Math.max(0.01f, geometry.across());
        Vector3f axis = geometry.fingerAxis();
        return into.translation(wide, KNUCKLE_HEIGHT, eyeUp)
                .rotateY(side * -0.5f * (float) Math.PI)
                .rotateZ((float) Math.PI)
                .scale(scale)
                .translate(-axis.x(), -axis.y(), -seat(geometry, rise, scale));
    }

    /**
     * The depth along the ring's axis that rests on the finger. A non-negative {@code rise} gives the
     * signet face lifted by that rise, capped at {@link #MOST_TALL_HEIGHT} and undone from the model scale;
     * otherwise the seat is the plate's back sunk {@link #SIGNET_SINK} of the way toward the signet face.
     */
    public static float seat(RingGeometry geometry, float rise, float scale) {
        // Rise is in pixels and capped at 4. Dividing by scale turns it into model units: a rise
        // of 8 at scale 0.5 adds 4 / 0.5 = 8.
        if (rise >= 0) return geometry.signetFace().z() + Math.min(rise, MOST_TALL_HEIGHT) / Math.max(1e-4f, scale);
        float absBack = plateBack(geometry);
        // A plate back at 2 and a signet face at 0 give 2 - 0.6 * 2 = 0.8.
        return absBack - SIGNET_SINK * (absBack - geometry.signetFace().z());
    }

    /**
     * The back of the plate: the deepest far side among the parts, other than the signet, that start
     * within {@link #PLATE} of the band's front.
     */
    public static float plateBack(RingGeometry geometry) {
        // Starting at the band's front means the result is never in front of it.
        float min = geometry.bandMin().z();
        float back = min;
        for (RingGeometry.Part part : geometry.parts()) {
            if (part == geometry.signet()) continue;
            float near = Math.min(part.from().z(), part.to().z());
            float far = Math.max(part.from().z(), part.to().z());
            // Only parts that begin within PLATE of the band's front count. Their far side may
            // reach any depth.
            if (near <= min + PLATE) back = Math.max(back, far);
        }
        return back;
    }

    /**
     * A matrix facing back at the ring's middle as {@link #place} puts it, {@link #HAND_GAP} behind it,
     * scaled to the arm's width.
     */
    public static Matrix4f behind(RingGeometry geometry, boolean slim, boolean left, int finger, float raiseLength, Matrix4f into) {
        float width = slim ? 3 : 4;
        // Only x and y of the ring's middle are kept, and they do not depend on the seat. Z is
        // replaced below.
        Vector3f front = place(geometry, slim, left, finger, raiseLength, new Matrix4f())
                .transformPosition(geometry.fingerAxis());
        return into.translation(front.x(), front.y(), FRONT - raiseLength - HAND_GAP)
                .rotateY((float) Math.PI)
                .scale(BEHIND * width / 4);
    }

    /** {@link #behind} for a ring placed by {@link #placeInView}. */
    public static Matrix4f behindInView(RingGeometry geometry, boolean slim, boolean left, int finger, float raiseLength, Matrix4f into) {
        float width = slim ? 3 : 4;
        float side = left ? 1 : -1;
        // The same outer face as placeInView, pushed out a further HAND_GAP.
        float plane = (left ? -1 + width : 1 - width) + side * (raiseLength + HAND_GAP);
        Vector3f front = placeInView(geometry, slim, left, finger, raiseLength, new Matrix4f())
                .transformPosition(geometry.fingerAxis());
        return into.translation(plane, front.y(), front.z())
                .rotateY(side * 0.5f * (float) Math.PI)
                .scale(BEHIND * width / 4);
    }

    /** The size of a ring drawn in the air, in blocks. */
    public static final float AIR_RING_SIZE = 0.09375f;
    /** The most a ring in the air sways each way, in radians. */
    public static final float MAX_SWAY = (float) Math.toRadians(25);
    /** The part of the up-down turn toward the viewer that is kept. */
    static final float TILT_FACTOR = 0.8f;

    /**
     * A ring floating in the air, turned to face {@code toViewer} and centred on its finger axis.
     *
     * @param sway a side-to-side angle (radians), clamped to {@link #MAX_SWAY}
     */
    public static Matrix4f placeInAir(RingGeometry geometry, Vector3fc toViewer, float sway, Matrix4f into) {
        // 0.09375 blocks is 1.5 pixels, the same width as ACROSS.
        float scale = AIR_RING_SIZE / Math.max(0.01f, geometry.across());
        Vector3f axis = geometry.fingerAxis();
        float flat = (float) Math.sqrt(toViewer.x() * toViewer.x() + toViewer.z() * toViewer.z());
        // Straight above or below the ring the heading is undefined, so yaw is held at 0.
        float yaw = flat < 1e-5f ? 0 : (float) Math.atan2(-toViewer.x(), -toViewer.z());
        // The flat floor keeps pitch defined overhead. There it nears 90 degrees, and TILT_FACTOR
        // cuts that to about 72.
        float pitch = (float) Math.atan2(toViewer.y(), Math.max(flat, 1e-5f)) * TILT_FACTOR;
        // Sway is clamped to plus or minus 25 degrees before it is added to the yaw.
        return into.rotationY(yaw + Math.clamp(sway, -MAX_SWAY, MAX_SWAY)).rotateX(pitch)
                .scale(scale)
                .translate(-axis.x(), -axis.y(), -axis.z());
    }
}
