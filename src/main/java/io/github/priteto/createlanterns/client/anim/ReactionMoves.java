package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.util.GestureTrack;

/**
 * The reaction clips, each a {@link GestureTrack} built once here, plus the helpers that scale and
 * aim the reactions to blows and throws.
 */
public final class ReactionMoves {

    /** Tick at which {@link #FIZZLE}'s arm is kicked. */
    public static final float FIZZLE_SPARK_TICK = 3.0f;

    private ReactionMoves() {}

    /** The fizzle: the ring arm jerks up, shakes, then settles. */
    public static final GestureTrack FIZZLE = fizzle();

    private static GestureTrack fizzle() {
        GestureTrack.Builder t = GestureTrack.of(18f).in(1f).out(5f);
        RingMoves.arm(t, 10, 3f, -1.05f, -0.95f, 0.30f, GestureTrack.Curve.SMOOTH);
        t.key(8, 3f,  0.20f, GestureTrack.Curve.SMOOTH)
         .hold(8, 12f)
         .key(8, 16f,  0.00f, GestureTrack.Curve.SMOOTH);
        // The tick here must stay equal to FIZZLE_SPARK_TICK.
        t.kick(3f, 10, 6f);
        RingMoves.arm(t, 10, 9f,  0.10f, -0.10f, 0.25f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.arm(t, 10, 14f,  0.00f,  0.00f, 0.10f, GestureTrack.Curve.SMOOTH);
        // The arm and channel 12 shake from the kick until the arm settles.
        t.shake(10, 3f, 14f, 9f, 0.12f, 0f)
         .shake(12, 3f, 14f, 9f, 0.07f, 0f);
        return t.build();
    }

    /** The refusal: the ring arm thrown out, held, then eased back. */
    public static final GestureTrack REFUSED = refused();

    private static GestureTrack refused() {
        GestureTrack.Builder t = GestureTrack.of(12f).in(1f).out(4f);
        RingMoves.arm(t, 10, 2f,  0.45f,  0.25f, 0.40f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.hold(t, 10, 5f);
        RingMoves.arm(t, 10, 11f,  0.05f,  0.00f, 0.10f, GestureTrack.Curve.SMOOTH);

        // Both impulses land at the start of the clip.
        t.kick(0f, 10, 8f).kick(0f, 2, -2.5f);

        t.key(5, 2f, 0.03f, GestureTrack.Curve.OUT_CUBIC)
         .key(5, 8f, 0.00f, GestureTrack.Curve.SMOOTH);

        t.key(9, 3f, -0.30f, GestureTrack.Curve.OUT_CUBIC)
         .hold(9, 7f)
         .key(9, 11f, 0.00f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    /** The unworthy reaction: the ring arm raised high and held, then lowered. */
    public static final GestureTrack UNWORTHY = unworthy();

    private static GestureTrack unworthy() {
        GestureTrack.Builder t = GestureTrack.of(20f).in(1f).out(5f);
        RingMoves.arm(t, 10, 2f,  -2.10f, 0.15f, 0.35f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.hold(t, 10, 6f);
        RingMoves.arm(t, 10, 16f,  0.00f, 0.00f, 0.10f, GestureTrack.Curve.SMOOTH);
        t.kick(0f, 10, -6f).kick(0f, 2, -2f);
        t.key(8, 4f, -0.55f, GestureTrack.Curve.OUT_CUBIC)
         .hold(8, 11f)
         .key(8, 18f, 0.00f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    /** The snap: a sharp kick to the ring arm with a brief shake. */
    public static final GestureTrack SNAPPED = snapped();

    /** Weights of the channels a blow jolts; see {@link #blow}. */
    static final float BLOW_LEAN = 3.0f, BLOW_TURN = 2.5f, BLOW_HEAD = 2.0f, BLOW_DROP = 0.6f;

    public static final int GUARD_TICKS = 6;
    static final float GUARD_STIFFNESS = 300f, GUARD_DAMPING = 0.6f;
    static final float GUARD_X = -1.6f, GUARD_Y = -0.6f, GUARD_Z = 0.10f;

    public static final float SHIELD_STRUCK = 0.5f;
    public static final float SHIELD_SHATTERED = 1.5f;

    /**
     * Maps a throw speed onto {@link #MIN_THROWN_SCALE}..{@link #MAX_THROWN_SCALE}, linearly between
     * speeds 0.45 and 2.0 and clamped outside them; NaN gives the minimum.
     */
    public static float thrown(double swing) {
        double floor = 0.45, cap = 2.0;
        // Math.clamp leaves NaN as NaN, hence the check below.
        double t = Math.clamp((swing - floor) / (cap - floor), 0D, 1D);
        // Example: swing 1.225 gives t = 0.775 / 1.55 = 0.5, so the scale is 1.5. Swing 0.45 or
        // below gives 1.0, and 2.0 or above gives 2.0.
        return (float) (MIN_THROWN_SCALE + (MAX_THROWN_SCALE - MIN_THROWN_SCALE) * (Double.isNaN(t) ? 0D : t));
    }

    /**
     * The blow's direction relative to the body, written into {@code out} (2 floats): [0] to the
     * body's right, [1] along its facing, as a unit vector; (0, 1) when it has no horizontal length.
     */
    public static float[] blowFrom(double fromX, double fromZ, float bodyYaw, float[] out) {
        // With yaw 0, s is 0 and c is 1, so fwd = fromZ and rgt = -fromX. With yaw 90, fwd =
        // -fromX and rgt = -fromZ.
        double rad = Math.toRadians(bodyYaw), s = Math.sin(rad), c = Math.cos(rad);
        double fwd = -fromX * s + fromZ * c;                 // along the facing
        double rgt = -(fromX * c + fromZ * s);               // to the right
        double len = Math.sqrt(fwd * fwd + rgt * rgt);
        // Below this length the division would blow up tiny inputs, so the fixed front direction
        // is used instead.
        if (len < 1e-4) { out[0] = 0f; out[1] = 1f; }        // no direction: treat as from the front
        else { out[0] = (float) (rgt / len); out[1] = (float) (fwd / len); }
        return out;
    }

    /** Jolts the body for a blow from ({@code rgt}, {@code fwd}), scaled by {@code mag}. */
    public static void blow(BearerPose.Body body, float rgt, float fwd, float mag) {
        // Example: a blow straight from the front (fwd 1, rgt 0) at mag 1 jolts channel 2 by -3
        // and channel 8 by -2.
        body.jolt(2, -BLOW_LEAN * fwd * mag);
        body.jolt(22, -BLOW_TURN * rgt * mag);
        body.jolt(9, -BLOW_HEAD * rgt * mag);
        body.jolt(8, -BLOW_HEAD * fwd * mag);
        // The drop is always positive, whatever the blow's direction.
        body.jolt(5, BLOW_DROP * mag);
    }

    /** The broken will: the body folds, both arms draw in, and a long tremor follows. */
    public static final GestureTrack WILL_BROKEN = willBroken();

    private static GestureTrack willBroken() {
        GestureTrack.Builder t = GestureTrack.of(52f).in(1f).out(12f);
        t.kick(0f, 2, -4f);
        t.key(8, 2f, -0.30f, GestureTrack.Curve.OUT_CUBIC).key(8, 10f, 0.50f, GestureTrack.Curve.SMOOTH);
        t.hold(7, 3f).key(7, 10f, 0.60f, GestureTrack.Curve.SMOOTH);
        t.hold(5, 3f).key(5, 10f, 0.15f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, 9f, -1.02f, -1.04f, -0.15f, GestureTrack.Curve.SMOOTH);
        RingMoves.hold(t, 13, 3f);
        RingMoves.arm(t, 13, 10f, -0.96f,  0.60f,  0.15f, GestureTrack.Curve.SMOOTH);
        t.shake(5, 10f, 40f, 0.80f, 0.01f, 0.01f);
        return t.build();
    }

    /** The saved will: the body springs into a sunk pose, then rises with both arms swung up wide. */
    public static final GestureTrack SAVED = saved();
    /** Tick at which {@link #SAVED} reaches its sunk pose. */
    public static final float SAVED_DOWN_TICK = 8f;

    private static GestureTrack saved() {
        GestureTrack.Builder t = GestureTrack.of(32f).in(1f).out(10f);
        // down must stay equal to SAVED_DOWN_TICK.
        float down = 8f, risen = 16f;
        // Spring into the sunk pose by {@code down}.
        t.spring(5, down, 0.28f, 300f, 0.6f).spring(7, down, 0.63f, 300f, 0.6f)
         .spring(22, down, 0.07f, 300f, 0.6f);
        t.spring(8, down, 0.35f, 300f, 0.6f);
        RingMoves.spring(t, 10, down, -0.10f, 0f, 0.07f, 300f, 0.6f);
        RingMoves.spring(t, 13, down, 0.63f, 0f, -0.25f, 300f, 0.6f);
        t.spring(16, down, 0.84f, 300f, 0.6f).spring(18, down, 0.04f, 300f, 0.6f);
        t.spring(19, down, -0.77f, 300f, 0.6f).spring(21, down, -0.08f, 300f, 0.6f);
        t.key(8, 12f, -0.35f, GestureTrack.Curve.OUT_CUBIC);
        // Rise back out by {@code risen}.
        t.key(7, 14f, 0f, GestureTrack.Curve.SMOOTH).key(22, 14f, 0f, GestureTrack.Curve.SMOOTH);
        t.key(5, 14f, -0.04f, GestureTrack.Curve.SMOOTH)
         .key(5, risen + 4f, 0f, GestureTrack.Curve.SMOOTH);
        // These are the channels sprung in the sunk pose; all return to 0 at risen.
        for (int ch : new int[]{16, 18, 19, 21})
            t.key(ch, risen, 0f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, risen, -2.70f,  0.20f,  0.55f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.arm(t, 13, risen, -2.70f, -0.20f, -0.55f, GestureTrack.Curve.OUT_CUBIC);
        return t.build();
    }

    private static GestureTrack snapped() {
        GestureTrack.Builder t = GestureTrack.of(12f).in(1f).out(4f);
        t.kick(0f, 10, 6f).kick(0f, 8, -1.5f);
        t.key(12, 2f, 0.25f, GestureTrack.Curve.OUT_CUBIC).key(12, 10f, 0.10f, GestureTrack.Curve.SMOOTH);
        t.shake(10, 1f, 9f, 9f, 0.08f, 0f);
        return t.build();
    }

    /** Range {@link #thrown} maps throw speeds onto. */
    public static final float MIN_THROWN_SCALE = 1.0f, MAX_THROWN_SCALE = 2.0f;

    /**
     * These equal the tick-10 keys, the tick-40 end of the tremor and the out(12f) in willBroken.
     * Change them together.
     */
    public static final float BROKEN_DOUBLED_TICK = 10f, BROKEN_HOLD_TICKS = 40f, BROKEN_STRAIGHTEN_TICKS = 12f;
}
