/*
 * Builds the ring's gestures as GestureTrack keyframe scripts over 23 numbered channels. Each limb
 * takes three consecutive channels for pitch, yaw and roll, starting at R, L, RL or LL, and
 * channels 8 and 9 take head pitch and yaw. Fixed gestures are built once into static fields
 * during class initialization. Ignitions are built on demand for each register count and band,
 * then cached under a string key. forHand turns a track into its left-handed form through a
 * channel swap table and a flip table, caching one mirror per track instance.
 */
package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.client.render.SuitVisuals;
import io.github.priteto.createlanterns.util.GestureTrack;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keyframed arm, head and body gestures for the ring, built as {@link GestureTrack}s and
 * mirrored through {@link GestureTrack#mirrored} for a left-handed player.
 */
public final class RingMoves {

    /** First channels of the four mirrored limbs. */
    static final int
            R = 10, L = 13, RL = 16, LL = 19;

    /**
     * A quarter turn in radians, about 1.5708. The taken reach in chosen uses its negative as the
     * offset on the aim pitch.
     */
    static final float FORWARD = (float) Math.PI / 2f;
    /**
     * Channel remap used when mirroring: entry i names the channel whose keys move to channel i's
     * partner. The static block fills it so that each pair of limbs swaps and every other channel
     * maps to itself.
     */
    private static final int[] MIRROR = new int[23];
    /**
     * Marks the channels that mirrored treats specially: the yaw and roll channels of every limb,
     * plus 3, 6, 9 and 22.
     */
    private static final boolean[] FLIP = new boolean[23];

    static {
        // Start from the identity so that body and head channels outside the four limb blocks keep
        // their own index. The swaps below then overwrite only the limb entries.
        for (var channel = 0; channel < 23; channel++)
            MIRROR[channel] = channel;
        for (var axis = 0; axis < 3; axis++) {
            // Swap each axis of the right and left arm blocks, and likewise the two leg blocks.
            // For example, channel 11 (R yaw) maps to 14 (L yaw) and 14 back to 11.
            MIRROR[R + axis] = L + axis;
            MIRROR[L + axis] = R + axis;
            MIRROR[RL + axis] = LL + axis;
            MIRROR[LL + axis] = RL + axis;
        }
        for (var limb : new int[]{R, L, RL, LL}) {
            // limb + 1 and limb + 2 are the yaw and roll slots, matching the order arm() keys them
            // in. Pitch at limb + 0 is left unflagged.
            FLIP[limb + 1] = true;
            FLIP[limb + 2] = true;
        }
        FLIP[3] = true;
        FLIP[6] = true;
        FLIP[9] = true;  //head yaw
        FLIP[22] = true;
    }

    private RingMoves() {
    }

    /** The striking hand's version of a script: identity for the right, the mirror for the left. */
    public static GestureTrack forHand(GestureTrack base, boolean leftHanded) {
        // Right-handed players get the very instance passed in, so no copy or cache entry is made.
        if (!leftHanded) return base;
        // The cache is a plain IdentityHashMap, so lookup and insert run under its own lock to
        // keep concurrent callers from corrupting it or building the same mirror twice.
        synchronized (LEFT_HANDED) {
            return LEFT_HANDED.computeIfAbsent(base, track -> track.mirrored(MIRROR, FLIP));
        }
    }

    /** Any base move seen from the other hand. */
    static GestureTrack mirrored(GestureTrack base) {
        return base.mirrored(MIRROR, FLIP);
    }

    /**
     * Keyed by identity, so a mirror is reused only when the exact same base instance is passed
     * again. The static tracks and the cached ignitions give that.
     */
    private static final Map<GestureTrack, GestureTrack> LEFT_HANDED = new IdentityHashMap<>();

    // arm-aiming shorthands that key all three channels of a limb at once
    static GestureTrack.Builder arm(
            GestureTrack.Builder b, int slot, float t, float pitch, float yaw, float roll, GestureTrack.Curve ease) {
        // Keys pitch, yaw and roll of the limb starting at slot at the same tick with the same
        // curve.
        return b.key(slot + 0, t, pitch, ease).key(slot + 1, t, yaw, ease).key(slot + 2, t, roll, ease);
    }

    static GestureTrack.Builder hold(GestureTrack.Builder b, int slot, float t) {
        // Applies the builder's hold to all three axis channels of a limb at tick t.
        return b.hold(slot + 0, t).hold(slot + 1, t).hold(slot + 2, t);
    }

    static GestureTrack.Builder back(
            GestureTrack.Builder b, int slot, float t, float pitch, float yaw, float roll, float amount) {
        // Same three-channel fan-out for the builder's back step, with one shared overshoot
        // amount.
        return b.back(slot + 0, t, pitch, amount).back(slot + 1, t, yaw, amount).back(slot + 2, t, roll, amount);
    }

    static GestureTrack.Builder spring(
            GestureTrack.Builder b, int slot, float t, float pitch, float yaw, float roll, float stiffness,
            float damping) {
        // Three-channel fan-out for the builder's spring step, sharing one stiffness and damping.
        return b.spring(slot + 0, t, pitch, stiffness, damping)
                .spring(slot + 1, t, yaw, stiffness, damping)
                .spring(slot + 2, t, roll, stiffness, damping);
    }

    static GestureTrack.Builder head(
            GestureTrack.Builder b, float t, float pitch, float yaw, GestureTrack.Curve ease) {
        // Keys head pitch (8) and yaw (9) relative to the body's pitch and yaw sources.
        return b.key(8, t, GestureTrack.From.BODY_PITCH, pitch, ease)
                .key(9, t, GestureTrack.From.BODY_YAW, yaw, ease);
    }

    static GestureTrack.Builder followLook(GestureTrack.Builder b, float t, GestureTrack.Curve ease) {
        // Keys head pitch and yaw to the look sources with zero offset.
        return b.key(8, t, GestureTrack.From.LOOK_PITCH, 0, ease)
                .key(9, t, GestureTrack.From.LOOK_YAW, 0, ease);
    }

    /** The most the torso may turn to help the arm reach past its own yaw limit. */
    static final float MAX_REACH_TURN = 0.6f;

    /**
     * Limits the aim's yaw to the arm's reach: whatever lies beyond it is taken up by a torso
     * turn of at most {@link #MAX_REACH_TURN}, and the yaw is clamped to what both together reach.
     */
    public static void reach(GestureTrack.Aim aim, float chase) {
        // Example: with chase 0.8 and yaw -1.6, the excess is 0.8. The turn becomes
        // copySign(min(0.8, 0.6), -1.6) = -0.6, the reach is 0.8 + 0.6 = 1.4, and yaw is clamped
        // to -1.4. When |yaw| <= chase the turn is 0 and yaw stays as it was. The aim is changed
        // in place.
        var turn = Math.abs(aim.yaw) - chase;
        aim.turn = turn > 0 ? Math.copySign(Math.min(turn, MAX_REACH_TURN), aim.yaw) : 0;
        var reach = chase + Math.abs(aim.turn);
        aim.yaw = Math.max(-reach, Math.min(reach, aim.yaw));
    }

    /** Where the arms and head come to rest once a band is lit. */
    record Hold(float pitch, float yaw, float roll, float[] other, float overshoot, float pocketLean,
            boolean flecks) {
    }

    /**
     * Ten bands besides green. Only red and white carry an other-arm pose, only gold has a nonzero
     * pocketLean (-0.05), and only red has flecks.
     */
    private static final Map<String, Hold> HOLDS = Map.ofEntries(
            Map.entry("green", new Hold(-2.16f, -0.48f, 0.35f, null, -0.05f, 0, false)),
            Map.entry("yellow", new Hold(-1.57f, -0.05f, 0, null, -0.1f, 0, false)),
            Map.entry("red", new Hold(-0.60f, -0.4f, 0.3f, new float[]{-0.6f, 0.4f, -0.3f}, 0.1f, 0, true)),
            Map.entry("orange", new Hold(-1.02f, -1.04f, -0.15f, null, 0.15f, 0, false)),
            Map.entry("blue", new Hold(-1.55f, 0.25f, 0.45f, null, -0.25f, 0, false)),
            Map.entry("indigo", new Hold(-0.8f, -0.2f, 0.1f, null, 0.25f, 0, false)),
            Map.entry("violet", new Hold(-1.02f, -1.04f, -0.15f, null, -0.1f, 0, false)),
            Map.entry("ultraviolet", new Hold(-2.22f, -0.68f, 0.35f, null, 0.1f, 0, false)),
            Map.entry("gold", new Hold(-2.95f, -0.1f, 0.12f, null, -0.35f, -0.05f, false)),
            Map.entry("black", new Hold(-0.05f, 0f, 0.02f, null, 0.35f, 0, false)),
            Map.entry("white", new Hold(-0.6f, 0.2f, 0.5f, new float[]{-0.6f, -0.2f, -0.5f}, -0.2f, 0, false)));

    /** The band's rest pose, falling back to green for unknown bands. */
    static Hold hold(String color) {
        // Any color missing from the table, such as a misspelt name, gets green's pose.
        return HOLDS.getOrDefault(color, HOLDS.get("green"));
    }

    /** The tick at which an ignition of the given length lights. */
    public static float lit(int registers) {
        // Uses the same 0.7 factor as IGNITE_LIT, so this equals the spark tick in buildIgnite; 5
        // registers light at tick 3.5.
        return registers * 0.7f;
    }

    /**
     * Fractions of the register count at which the gather ends, the head overshoots and the arm
     * strikes.
     */
    public static final float IGNITE_GATHERED = 0.60f;
    public static final float IGNITE_LIT = 0.70f;
    public static final float IGNITE_STRUCK = 0.80f;

    /** Ticks the pose is held past the ignition's length before the arm lowers. */
    public static final int IGNITE_HOLD = 4;

    /**
     * Ticks spent lowering after the hold. It sets both the fade-out and the tail of the track
     * length.
     */
    public static final int IGNITE_LOWER = 10;

    private static final float GATHER_TREMBLE = 0.03f;

    private static final float TREMBLE_HZ = 9f;

    /**
     * Keyed by "registers:color", for example "5:red". Unknown colors each get their own entry
     * even though they share green's pose.
     */
    private static final Map<String, GestureTrack> IGNITE_TRACKS = new HashMap<>();

    /** The ignition for a length and band, built once and cached. */
    public static GestureTrack ignite(int registers, String color) {
        synchronized (IGNITE_TRACKS) {
            // Caching keeps one instance per key, which also lets forHand's identity cache reuse
            // the mirrored ignition.
            return IGNITE_TRACKS.computeIfAbsent(registers + ":" + color, key -> buildIgnite(registers, hold(color)));
        }
    }

    private static GestureTrack buildIgnite(int registers, Hold reach) {
        // Example with 10 registers: gather 6, spark 7, strike 8, rest 14, total length 24. The
        // fade-in is min(2, 3) = 2. With 2 registers the fade-in shrinks to 0.6, so short
        // ignitions still gather inside it.
        var gather = IGNITE_GATHERED * registers;
        var spark = IGNITE_LIT * registers;
        var strike = IGNITE_STRUCK * registers;
        float rest = registers + IGNITE_HOLD;
        var track = GestureTrack.of(rest + IGNITE_LOWER).in(Math.min(2, gather * 0.5f)).out(IGNITE_LOWER);
        // the gather: the arm comes in and trembles while the head and body lean over it
        arm(track, R, gather, -1.05f, -0.95f, 0.3f, GestureTrack.Curve.SMOOTH);
        // Channel 8 is head pitch, tipped forward by 0.3 at the gather; 7 and 5 get small leans at
        // the same tick.
        track.key(8, gather, 0.3f, GestureTrack.Curve.SMOOTH)
                .key(7, gather, 0.12f, GestureTrack.Curve.SMOOTH)
                .key(5, gather, 0.03f, GestureTrack.Curve.SMOOTH);
        // Trembles arm pitch (10) and roll (12) from tick 0 to the gather, growing from nothing to
        // full strength, with the roll at 70%.
        track.shake(10, 0, gather, TREMBLE_HZ, 0, GATHER_TREMBLE).shake(12, 0, gather, TREMBLE_HZ, 0, GATHER_TREMBLE * 0.7f);
        // the strike: the arm overshoots into the band's rest pose, the other arm too if the band has one
        back(track, R, strike, reach.pitch(), reach.yaw(), reach.roll(), 1.6f);
        if (reach.other() != null) {
            // Anchors the left arm at the gather tick so its strike move begins there, alongside
            // the right arm.
            hold(track, L, gather);
            back(track, L, strike, reach.other()[0], reach.other()[1], reach.other()[2], 1.6f);
        }
        // The head overshoot lands at the spark, a tick fraction before the arm strike.
        track.key(8, spark, reach.overshoot(), GestureTrack.Curve.IN_OUT_SINE);
        track.key(7, strike, -0.05f, GestureTrack.Curve.OUT_CUBIC).key(5, strike, 0, GestureTrack.Curve.OUT_CUBIC);
        // Skipped when zero, so channel 2 is keyed only for gold.
        if (reach.pocketLean() != 0)
            track.key(2, strike, reach.pocketLean(), GestureTrack.Curve.OUT_CUBIC);
        // the trembling carries on through the hold
        track.shake(10, strike, rest, TREMBLE_HZ, GATHER_TREMBLE * 0.7f, 0);
        // Red only: a slow 1.5 Hz wobble on channel 7 that runs from the strike to the track's
        // end.
        if (reach.flecks()) track.shake(7, strike, rest + IGNITE_LOWER, 1.5f, 0.06f, 0.03f);
        return track.build();
    }

    private static GestureTrack powerDown() {
        // 14-tick track: arm pitch dips to -0.15 at tick 3 and recovers by 8, while channels 7, 5
        // and 8 lean at 4 and settle by 10.
        var track = GestureTrack.of(14).in(2).out(6);
        track.key(10, 3, -0.15f, GestureTrack.Curve.SMOOTH).key(10, 8, 0, GestureTrack.Curve.IN_OUT_SINE);
        track.key(11, 6, 0, GestureTrack.Curve.SMOOTH).key(12, 6, 0.04f, GestureTrack.Curve.SMOOTH);
        track.key(7, 4, 0.06f, GestureTrack.Curve.SMOOTH).key(7, 10, 0, GestureTrack.Curve.IN_OUT_SINE);
        track.key(5, 4, 0.02f, GestureTrack.Curve.SMOOTH).key(5, 10, 0, GestureTrack.Curve.IN_OUT_SINE);
        track.key(8, 4, 0.1f, GestureTrack.Curve.SMOOTH).key(8, 10, 0, GestureTrack.Curve.IN_OUT_SINE);
        return track.build();
    }

    public static final GestureTrack POWER_DOWN = powerDown();

    static final float GLANCE_PITCH = 0.75f, GLANCE_YAW = 0.3f;
    /**
     * Built during class initialization. RUN_DRY_TICKS is declared below, but as a compile-time
     * constant it is already usable here.
     */
    public static final GestureTrack RUN_DRY = runDry();
    public static final int RUN_DRY_TICKS = 16;

    private static GestureTrack runDry() {
        // 26 ticks: the arm and head reach the glance pose at 4 and hold until RUN_DRY_TICKS.
        var track = GestureTrack.of(26).in(2).out(4);
        track.key(10, 4, -0.95f, GestureTrack.Curve.SMOOTH)
                .key(11, 4, -0.65f, GestureTrack.Curve.SMOOTH)
                .key(12, 4, 0.1f, GestureTrack.Curve.SMOOTH);
        head(track, 4, GLANCE_PITCH, GLANCE_YAW, GestureTrack.Curve.SMOOTH);
        float swing = RUN_DRY_TICKS;
        hold(track, R, swing);
        // Head channels are held to the same tick as the arm, so the head moves off only with its
        // own key at swing + 2.
        track.hold(8, swing).hold(9, swing);
        // after the hold the arm springs back down and the head tips
        track.spring(10, swing + 3, 0.1f, 200f, 0.4f)
                .key(11, swing + 3, 0, GestureTrack.Curve.OUT_CUBIC)
                .key(12, swing + 3, 0.02f, GestureTrack.Curve.OUT_CUBIC);
        // The head tips one tick before the arm's spring lands (18 vs 19).
        head(track, swing + 2, 1, 0, GestureTrack.Curve.IN_CUBIC);
        return track.build();
    }

    /**
     * Declared before LISTENING and GLANCE because an array is not a compile-time constant. It
     * must already be set when glance runs during class initialization.
     */
    private static final float[] GLANCE_ARM = {-0.95f, -0.65f, 0.1f};
    private static final float LISTEN_HOLD_TICKS = 46f;
    private static final float GLANCE_HOLD_TICKS = 30f;
    public static final GestureTrack LISTENING = glance(LISTEN_HOLD_TICKS);
    public static final GestureTrack GLANCE = glance(GLANCE_HOLD_TICKS);

    private static GestureTrack glance(float hold) {
        // The length is the hold plus 10 ticks. For GLANCE (30) the head is back at 36, the arm at
        // 38, and the track ends at 40; LISTENING stretches the same to 56.
        var track = GestureTrack.of(hold + 10).in(2).out(8);
        arm(track, R, 6, GLANCE_ARM[0], GLANCE_ARM[1], GLANCE_ARM[2], GestureTrack.Curve.SMOOTH);
        head(track, 6, GLANCE_PITCH, GLANCE_YAW, GestureTrack.Curve.SMOOTH);
        hold(track, R, hold);
        track.hold(8, hold).hold(9, hold);
        // the look ends and the arm and head return
        arm(track, R, hold + 8, 0, 0, 0.1f, GestureTrack.Curve.SMOOTH);
        track.key(8, hold + 6, 0, GestureTrack.Curve.SMOOTH).key(9, hold + 6, 0, GestureTrack.Curve.SMOOTH);
        return track.build();
    }

    // the strike is timed to the suit's body part appearing
    public static final float SUIT_STRIKE =
            SuitVisuals.beginTick(SuitVisuals.Part.BODY, false);
    /**
     * Must follow SUIT_STRIKE, which is a method result rather than a constant and is only set
     * once its initializer runs.
     */
    public static final GestureTrack SUIT_UP = suitUp(SUIT_STRIKE);
    /**
     * The ticks in suitUp() at which the head returns and the left arm rests.
     */
    public static final float SUIT_CLOSE_TICK = 26f;
    public static final float SUIT_BACK_TICK = 30f;
    public static final GestureTrack SUIT_DOWN = suitDown();

    public static GestureTrack suitUp(float t) {
        // Only the strike keys follow t; the later keys use fixed ticks (12 to 42) that do not
        // move with it.
        var track = GestureTrack.of(46).in(2).out(6);
        arm(track, R, t - 1.5f, -0.75f, -0.3f, 0.55f, GestureTrack.Curve.SMOOTH);
        head(track, t - 1.5f, 0.55f, 0.45f, GestureTrack.Curve.SMOOTH);
        back(track, R, t + 0.5f, -1.02f, -1.04f, -0.15f, 1.2f);
        // Kicks channel 2 at the strike tick; channel 2 then leans to -0.06 and is released by 24.
        track.kick(t, 2, 1.5f);
        track.key(8, t + 1, -0.15f, GestureTrack.Curve.OUT_CUBIC)
                .key(9, t + 1, 0, GestureTrack.Curve.OUT_CUBIC);
        track.hold(2, t).key(2, t + 3, -0.06f, GestureTrack.Curve.SMOOTH).hold(2, 18).key(2, 24, 0, GestureTrack.Curve.SMOOTH);
        track.shake(5, t + 2, 18, 0.8f, 0.01f, 0.01f);
        hold(track, R, 22);
        // the other arm comes up while the head turns toward it
        hold(track, L, 12);
        arm(track, L, 16, -0.35f, 0, -0.55f, GestureTrack.Curve.SMOOTH);
        track.hold(8, 12).hold(9, 12);
        head(track, 16, 0.5f, -0.9f, GestureTrack.Curve.SMOOTH);
        hold(track, L, 24);
        track.hold(8, 22).hold(9, 22);
        // Channels 18 and 21 are the roll slots of the RL and LL blocks, swung to opposite sides
        // (0.1 and -0.1) at 22 and returned by 42.
        track.hold(18, 18).hold(21, 18).key(18, 22, 0.1f, GestureTrack.Curve.SMOOTH).key(21, 22, -0.1f, GestureTrack.Curve.SMOOTH);
        track.hold(18, 38).hold(21, 38).key(18, 42, 0, GestureTrack.Curve.SMOOTH).key(21, 42, 0, GestureTrack.Curve.SMOOTH);
        track.hold(5, 18).key(5, 22, 0.04f, GestureTrack.Curve.SMOOTH).key(5, 28, 0, GestureTrack.Curve.SMOOTH);
        // both arms settle back to rest
        arm(track, R, 28, 0, 0, 0.12f, GestureTrack.Curve.SMOOTH);
        // The left arm rests at SUIT_BACK_TICK (30), two ticks after the right arm (28).
        arm(track, L, SUIT_BACK_TICK, 0, 0, -0.12f, GestureTrack.Curve.SMOOTH);
        track.key(8, SUIT_CLOSE_TICK, 0, GestureTrack.Curve.SMOOTH).key(9, SUIT_CLOSE_TICK, 0, GestureTrack.Curve.SMOOTH);
        // a dying oscillation on channel 22
        track.hold(22, 30).key(22, 31.5f, 0.08f, GestureTrack.Curve.IN_OUT_SINE)
                .key(22, 33.5f, -0.06f, GestureTrack.Curve.IN_OUT_SINE)
                .key(22, 35.5f, 0.04f, GestureTrack.Curve.IN_OUT_SINE)
                .key(22, 37.5f, -0.02f, GestureTrack.Curve.IN_OUT_SINE)
                .key(22, 40f, 0, GestureTrack.Curve.IN_OUT_SINE);
        track.key(8, 32, 0.2f, GestureTrack.Curve.SMOOTH).key(8, 40, 0, GestureTrack.Curve.SMOOTH);
        return track.build();
    }

    private static GestureTrack suitDown() {
        // 38 ticks: both arms drop slightly at 6, then the right arm lifts to -1.2 pitch by 18
        // while the left relaxes by 20; both are held to 30 with a kick on R at 26.
        var track = GestureTrack.of(38).in(2).out(8);
        arm(track, R, 6, -0.1f, 0, 0.35f, GestureTrack.Curve.OUT_CUBIC);
        arm(track, L, 6, -0.1f, 0, -0.35f, GestureTrack.Curve.OUT_CUBIC);
        track.key(8, 6, 0.45f, GestureTrack.Curve.SMOOTH).key(8, 12, 0.3f, GestureTrack.Curve.SMOOTH);
        hold(track, R, 12);
        arm(track, R, 18, -1.2f, -0.3f, 0.25f, GestureTrack.Curve.SMOOTH);
        arm(track, L, 20, 0, 0, -0.1f, GestureTrack.Curve.SMOOTH);
        track.hold(9, 12);
        head(track, 18, 0.65f, 0.45f, GestureTrack.Curve.SMOOTH);
        hold(track, R, 30);
        track.hold(8, 30).hold(9, 30);
        track.kick(26, R, -2);
        return track.build();
    }

    /**
     * The tick at which charged() overshoots the arm into its pose.
     */
    public static final float HAND_ON_HEART_TICK = 3f;

    private static GestureTrack charged() {
        var track = GestureTrack.of(16).in(1).out(8);
        // Overshoots into the same pose that orange and violet use, at HAND_ON_HEART_TICK (3),
        // then returns by 13.
        back(track, R, HAND_ON_HEART_TICK, -1.02f, -1.04f, -0.15f, 1.3f);
        track.key(8, 3, -0.15f, GestureTrack.Curve.OUT_CUBIC);
        hold(track, R, 6);
        arm(track, R, 13, 0, 0, 0.1f, GestureTrack.Curve.SMOOTH);
        track.hold(8, 6).key(8, 12, 0, GestureTrack.Curve.SMOOTH);
        return track.build();
    }

    public static final GestureTrack CHARGED = charged();

    public enum Band {RING_HAND, OTHER_HAND, NONE}

    public static final float WORN_AT = 3f;
    public static final float OFF_FINGER_AT = 4f;
    public static final float PUT_AWAY_AT = 10f;

    /** Which hand holds the ring at tick {@code seconds} of putting it on or taking it off. */
    public static Band getHandoverBand(boolean worn, float seconds) {
        // Putting on: the other hand holds the ring before tick 3, the ring hand from 3 onward;
        // for example 2.9 gives OTHER_HAND.
        if (worn) return seconds < WORN_AT ? Band.OTHER_HAND : Band.RING_HAND;
        // Taking off: the ring hand until 4, the other hand from 4 up to 10, then NONE from 10 on.
        // All bounds are strict less-than.
        if (seconds < OFF_FINGER_AT) return Band.RING_HAND;
        return seconds < PUT_AWAY_AT ? Band.OTHER_HAND : Band.NONE;
    }

    // where both hands meet over the ring
    static final float[] MEET_RING = {-1.0f, -0.55f, 0.1f};
    /**
     * Both arms reach these poses at tick 4 in wear and in remove, so the two gestures share their
     * opening.
     */
    static final float[] MEET_OTHER = {-0.96f, 0.52f, 0.15f};
    static final float MEET_PITCH = 0.75f, MEET_YAW = 0.05f;

    /**
     * Both tracks read MEET_RING and MEET_OTHER, which are arrays and so must be declared above.
     */
    public static final GestureTrack WEAR = wear();
    public static final GestureTrack REMOVE = remove();

    private static GestureTrack wear() {
        var track = GestureTrack.of(16).in(2).out(6);
        arm(track, R, 4, MEET_RING[0], MEET_RING[1], MEET_RING[2], GestureTrack.Curve.SMOOTH);
        arm(track, L, 4, MEET_OTHER[0], MEET_OTHER[1], MEET_OTHER[2], GestureTrack.Curve.SMOOTH);
        head(track, 4, MEET_PITCH, MEET_YAW, GestureTrack.Curve.SMOOTH);
        arm(track, L, 8, 0, 0, -0.08f, GestureTrack.Curve.SMOOTH);
        // Wear: after the meet the ring arm rises to -1.25 pitch while the other arm drops, and it
        // is back at rest by 14.
        arm(track, R, 8, -1.25f, -0.55f, 0.1f, GestureTrack.Curve.OUT_CUBIC);
        head(track, 8, 0.55f, 0.1f, GestureTrack.Curve.OUT_CUBIC);
        track.kick(4, R, -1.5f);
        arm(track, R, 14, 0, 0, 0.1f, GestureTrack.Curve.SMOOTH);
        track.key(8, 12, 0, GestureTrack.Curve.SMOOTH).key(9, 12, 0, GestureTrack.Curve.SMOOTH);
        return track.build();
    }

    private static GestureTrack remove() {
        var track = GestureTrack.of(16).in(2).out(5);
        arm(track, R, 4, MEET_RING[0], MEET_RING[1], MEET_RING[2], GestureTrack.Curve.SMOOTH);
        arm(track, L, 4, MEET_OTHER[0], MEET_OTHER[1], MEET_OTHER[2], GestureTrack.Curve.SMOOTH);
        head(track, 4, MEET_PITCH, MEET_YAW, GestureTrack.Curve.SMOOTH);
        // Remove: both arms come down by 10 while the head turns the other way (-0.4 yaw), and the
        // head is straight by 14.
        arm(track, L, 10, 0.15f, 0, -0.15f, GestureTrack.Curve.SMOOTH);
        arm(track, R, 10, -0.2f, 0, 0.1f, GestureTrack.Curve.SMOOTH);
        head(track, 10, 0.8f, -0.4f, GestureTrack.Curve.SMOOTH);
        track.key(8, 14, 0, GestureTrack.Curve.SMOOTH).key(9, 14, 0, GestureTrack.Curve.SMOOTH);
        return track.build();
    }

    /**
     * CHOSEN and TAKEN differ only by the opening reach and a shorter fade-in in TAKEN.
     */
    public static final GestureTrack CHOSEN = chosen(false);
    public static final GestureTrack TAKEN = chosen(true);

    public static final float CHOSEN_BURST_TICK = 27f;
    private static final float CHOSEN_RAISE_TICK = 6f, CHOSEN_HOLD_END = 45f;

    private static GestureTrack chosen(boolean taken) {
        var burst = CHOSEN_BURST_TICK;
        // 60 ticks with a long 15-tick fade-out; the taken variant fades in over 1 tick instead of
        // 2.
        var track = GestureTrack.of(60).in(taken ? 1 : 2).out(15);
        if (taken) {
            // the reach: the arm points at the aim and the head follows the look
            var approach = 3f;
            // Pitch and yaw are keyed against the aim sources, pitch offset by -FORWARD, so the
            // arm points where the player aims by tick 3.
            track.key(R, approach, GestureTrack.From.AIM_PITCH, -FORWARD, GestureTrack.Curve.OUT_CUBIC)
                    .key(R + 1, approach, GestureTrack.From.AIM_YAW, 0, GestureTrack.Curve.OUT_CUBIC)
                    .key(R + 2, approach, 0.05f, GestureTrack.Curve.OUT_CUBIC);
            followLook(track, approach, GestureTrack.Curve.OUT_CUBIC);
            track.kick(approach, R, -2f);
        }
        // the raise, then a trembling that grows until the burst
        arm(track, R, 6, -1.55f, -0.5f, 0.05f, GestureTrack.Curve.SMOOTH);
        head(track, 6, 0.35f, 0.1f, GestureTrack.Curve.SMOOTH);
        // Two trembling stages on pitch: 7 Hz growing 0.01 to 0.03 from 6 to 17, then 10 Hz
        // growing 0.03 to 0.05 up to the burst. Roll below uses 60% of each amplitude.
        track.shake(R, 6, 17, 7, 0.01f, 0.03f).shake(R, 17, burst, 10, 0.03f, 0.05f);
        track.shake(R + 2, 6, 17, 7, 0.006f, 0.018f).shake(R + 2, 17, burst, 10, 0.018f, 0.03f);
        track.hold(5, CHOSEN_RAISE_TICK).key(5, burst, -0.02f, GestureTrack.Curve.IN_OUT_SINE);
        track.hold(2, CHOSEN_RAISE_TICK).key(2, burst, -0.04f, GestureTrack.Curve.IN_OUT_SINE);
        // Everything is held at the burst tick (27) so the spring starts from the raised pose.
        hold(track, R, burst);
        track.hold(8, burst).hold(9, burst);
        // the burst: the arm springs up overhead
        spring(track, R, burst + 6, -2.95f, -0.1f, 0.12f, 420f, 0.55f);
        track.key(8, burst + 2, -0.35f, GestureTrack.Curve.OUT_CUBIC)
                .key(9, burst + 2, 0, GestureTrack.Curve.OUT_CUBIC);
        track.key(2, burst + 2, -0.08f, GestureTrack.Curve.OUT_CUBIC)
                .hold(7, burst).key(7, burst + 2, -0.05f, GestureTrack.Curve.OUT_CUBIC);
        return track.build();
    }
}
