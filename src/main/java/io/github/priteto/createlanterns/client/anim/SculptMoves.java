package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.util.GestureTrack;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/** Gesture tracks for sculpting: the sculpt motion itself, its dismissal and
 *  the copy gesture. */
public final class SculptMoves {

    public static final float DRAWN_BACK = 3f;  // tick the arm is drawn back
    public static final float THRUST = 6f;      // tick the thrust lands
    private static final float THRUST_OVERSHOOT = 1.3f;
    // Ticks after forming until the arm is back at rest.
    public static final float RELEASED = 8f;
    public static final float REACH_YAW = 1.1f;
    public static final float WAVER = 0.04f;
    public static final float WAVER_HZ = 7f;

    /**
     * Built tracks keyed by the clamped forming ticks. The map is only touched under its own lock
     * because the fastutil map is not thread-safe.
     */
    private static final Int2ObjectMap<GestureTrack> SCULPT_TRACKS = new Int2ObjectOpenHashMap<>();

    private SculptMoves() {}

    /** The sculpt motion for the given forming time, built once per length. */
    public static GestureTrack sculpt(int formTicks) {
        // Zero or negative lengths share the entry for 1. Every length from 1 to 7 builds the same
        // motion, since build raises forming to seven.
        synchronized (SCULPT_TRACKS) {
            return SCULPT_TRACKS.computeIfAbsent(Math.max(1, formTicks),
                    SculptMoves::build);
        }
    }

    private static GestureTrack build(int formTicks) {
        // Forming lasts at least seven ticks.
        float formed = Math.max(formTicks, WAVER_HZ);
        // For example, formTicks 20 gives forming ending at 20, the arm at rest at 28 and a track
        // length of 32. formTicks 3 gives 7, 15 and 19.
        float end = formed + RELEASED;
        GestureTrack.Builder t = GestureTrack.of(end + 4f).in(2f).out(THRUST);

        // Invocation: draw the arm back and raise it, then thrust toward the aim.
        RingMoves.arm(t, 10, DRAWN_BACK, -1.9f, 0.2f, 0.45f, GestureTrack.Curve.SMOOTH);
        // The arm channels overshoot by THRUST_OVERSHOOT as the thrust lands at THRUST.
        t.back(10, THRUST, GestureTrack.From.AIM_PITCH, -1.5707964f, THRUST_OVERSHOOT)
         .back(11, THRUST, GestureTrack.From.AIM_YAW, 0f, THRUST_OVERSHOOT)
         .back(12, THRUST, 0.05f, THRUST_OVERSHOOT);
        // Channel 22 turns toward the aim at THRUST, is held until forming ends, and eases back to
        // zero at end.
        t.key(22, THRUST, GestureTrack.From.AIM_TURN, 0f, GestureTrack.Curve.SMOOTH);
        RingMoves.followLook(t, THRUST, GestureTrack.Curve.SMOOTH);
        // Hold the thrust while forming.
        RingMoves.hold(t, 10, formed);
        t.hold(22, formed).hold(8, formed).hold(9, formed);
        // Release back to rest.
        RingMoves.arm(t, 10, end, 0f, 0f, 0.1f, GestureTrack.Curve.OUT_CUBIC);
        t.key(22, end, 0f, GestureTrack.Curve.SMOOTH);
        // Channels 8 and 9 settle at formed + 4, four ticks before the arm reaches rest.
        t.key(8, formed + 4f, 0.15f, GestureTrack.Curve.OUT_CUBIC)
         .key(9, formed + 4f, 0f, GestureTrack.Curve.OUT_CUBIC);

        return t.build();
    }

    public static void reach(GestureTrack.Aim aim) {
        RingMoves.reach(aim, REACH_YAW);
    }

    // ---------------------------------------------------------------- Dismiss --------

    /** A flick of the arm up and out, settling back to rest. */
    public static final GestureTrack DISMISS = dismiss();

    public static final float STUDY_TICKS = 12f;

    private static GestureTrack dismiss() {
        // Keys land at 2 (lift) and 6 (flick), and every channel is back at zero by 14. That is
        // two ticks inside the 16-tick length.
        GestureTrack.Builder t = GestureTrack.of(16f).in(1f).out(5f);
        // Lift, then flick outward.
        t.key(10, 2f, -1.25f, GestureTrack.Curve.SMOOTH)
         .key(11, 2f, GestureTrack.From.AIM_YAW, -0.3f, GestureTrack.Curve.SMOOTH)
         .key(12, 2f, 0.1f, GestureTrack.Curve.SMOOTH);
        t.key(22, 2f, -0.1f, GestureTrack.Curve.SMOOTH);
        RingMoves.followLook(t, 3f, GestureTrack.Curve.SMOOTH);
        t.key(10, 6f, 0.25f, GestureTrack.Curve.OUT_CUBIC)
         .key(11, 6f, GestureTrack.From.AIM_YAW, 0.2f, GestureTrack.Curve.OUT_CUBIC)
         .key(12, 6f, 0.6f, GestureTrack.Curve.OUT_CUBIC);
        t.key(22, 6f, 0.12f, GestureTrack.Curve.OUT_CUBIC);
        // Back down to rest.
        RingMoves.arm(t, 10, 14f, 0f, 0f, 0.1f, GestureTrack.Curve.SMOOTH);
        t.key(22, 13f, 0f, GestureTrack.Curve.SMOOTH)
         .key(8, 12f, 0f, GestureTrack.Curve.SMOOTH)
         .key(9, 12f, 0f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    // ------------------------------------------------------------------- Copy --------

    /** Arm out toward the aim with the look following, held, then back to rest. */
    public static final GestureTrack COPY = copy();

    private static GestureTrack copy() {
        // The arm and look reach out by 4 and hold until 12. The look is back by 16 and the arm by
        // 18, inside the 20-tick length.
        GestureTrack.Builder t = GestureTrack.of(20f).in(2f).out(6f);
        t.key(10, 4f, GestureTrack.From.AIM_PITCH, -1.5707964f, GestureTrack.Curve.OUT_CUBIC)
         .key(11, 4f, GestureTrack.From.AIM_YAW, 0f, GestureTrack.Curve.OUT_CUBIC)
         .key(12, 4f, 0.05f, GestureTrack.Curve.OUT_CUBIC);
        t.key(8, 4f, GestureTrack.From.LOOK_PITCH, 0.12f, GestureTrack.Curve.SMOOTH)
         .key(9, 4f, GestureTrack.From.LOOK_YAW, 0f, GestureTrack.Curve.SMOOTH);
        RingMoves.hold(t, 10, 12f);
        t.hold(8, 12f).hold(9, 12f);
        RingMoves.arm(t, 10, 18f, 0f, 0f, 0.1f, GestureTrack.Curve.SMOOTH);
        t.key(8, 16f, 0f, GestureTrack.Curve.SMOOTH)
         .key(9, 16f, 0f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }
}
