package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.ring.Abilities;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.util.GestureTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cast gestures, one per ability, composed from the base moves in
 * {@link RingMoves}. The path is built from the ability's light band (or the
 * band it borrows from {@link #BORROWED_MOVES}); the tempo follows the ability's
 * wind-up.
 *
 * <p>Every move is built from one {@code whole} track (wind-up -> strike ->
 * settle), sliced into a {@code coil} (the wind-up hold with a tremble, faded in
 * and out) and a {@code release} (everything after the wind-up). Moves are built
 * once per ability and cached.
 */
public final class CastMoves {
    /** Ticks the coil holds after the wind-up. */
    public static final int COIL_HOLD = 6;
    /** Ticks the coil takes to fade out. */
    public static final int COIL_LET_GO = 6;
    /**
     * Tremble amplitude for channel 10 during the coil hold. Channel 12 trembles at a fixed 0.012
     * instead.
     */
    private static final float COIL_TREMBLE = 0.02f;
    /**
     * Tremble frequency, shared by both coil channels.
     */
    private static final float COIL_HZ = 9f;

    /** A cast move: its whole body path, its wind-up coil, and the release half. */
    public record Move(String band, String ability, int windUp,
                       GestureTrack whole, GestureTrack coil, GestureTrack release) {}

    /** Abilities whose cast gesture aims at the held target. */
    public static final Set<String> AIM_AT_HELD_ABILITIES =
            Set.of("violet.crystal", "violet.enthrall", "yellow.cage", "ultraviolet.expose");
    /** Abilities that borrow another band's whole gesture; an ability not listed
     *  keeps its own band's motion. */
    static final Map<String, String> BORROWED_MOVES = Map.ofEntries(
            Map.entry("green.fist", "red"),
            Map.entry("white.purge", "red"),
            Map.entry("yellow.cage", "violet"),
            Map.entry("ultraviolet.expose", "violet"),
            Map.entry("red.eruption", "yellow"),
            Map.entry("black.night", "yellow"),
            Map.entry("orange.plunder", "black"),
            Map.entry("blue.sanctuary", "white"),
            Map.entry("black.rise", "white"),
            Map.entry("white.bloom", "blue"),
            Map.entry("orange.hoard", "white"));

    /**
     * Keyed by ability key, so abilities that share a key share one move. It is a plain HashMap,
     * so every access must hold its lock.
     */
    private static final Map<String, Move> CAST = new HashMap<>();
    /** Ticks after the wind-up at which the pull reaches its target. */
    public static final float PULL_ARRIVE_TICK = 12f;
    /** Ticks after the wind-up at which the slam strikes. */
    public static final float SLAM_STRIKE_TICK = 2f;

    private CastMoves() {}

    /**
     * The fallback applies only when the band has no first ability. Any other band key then gets
     * green's first ability.
     */
    public static Move of(String lightKey) {
        // the band's first ability; falls back to green's first.
        Ability first = Abilities.first(lightKey);
        return of(first != null ? first : Abilities.first("green"));
    }

    public static Move of(Ability ability) {
        // build runs under the lock, so each key is built at most once. build must never read or
        // write CAST, or it would change the map inside its own computeIfAbsent.
        synchronized (CAST) { return CAST.computeIfAbsent(ability.key(), k -> build(ability)); }
    }

    /**
     * windUp is the ability's own wind-up if positive, else green's, and never below 1. For
     * example, 0 with green at 8 gives 8, and 0 with green at 0 gives 1. The minimum keeps the
     * coil's fade-in and the slice ranges non-empty.
     */
    private static Move build(Ability ability) {
        // the motion follows the light band, but its tempo follows the ability
        int windUp = Math.max(1, LightPowers.windUp(ability) > 0
                ? LightPowers.windUp(ability) : LightPowers.windUp("green"));
        // A borrowed band replaces only the motion; the tempo still comes from this ability's
        // windUp.
        GestureTrack whole = whole(BORROWED_MOVES.getOrDefault(ability.key(), ability.light()), windUp);
        // the coil holds the wind-up pose, then fades out before the release
        int hold = COIL_HOLD, fade = COIL_LET_GO;
        // The coil takes ticks 0..windUp and is sized windUp + 12. With windUp 10 it runs to 22: 6
        // ticks held, then 6 fading out. The fade-in is at most 2 ticks, or half the wind-up when
        // shorter (windUp 3 gives 1.5).
        GestureTrack.Builder coil = whole.slice(0, windUp, windUp + hold + fade)
                .in(Math.min(2f, windUp * 0.5f)).out(fade);
        // tremble on two channels while the coil holds
        coil.shake(10, windUp, windUp + hold, COIL_HZ, 0.02f, COIL_TREMBLE)
         .shake(12, windUp, windUp + hold, COIL_HZ, 0.02f, 0.012f);
        // The release runs from windUp to the end. For thrust with r = 10, the whole track is 26
        // ticks and the release is 16. It reuses the whole track's fade-out.
        GestureTrack release = whole.slice(windUp, whole.length(), whole.length() - windUp)
                .in(1f).out(whole.out()).build();
        // band records the ability's own light, not the borrowed band the motion came from.
        return new Move(ability.light(), ability.key(), windUp, whole, coil.build(), release);
    }

    /** Per-light whole path. {@code r} = wind-up length in ticks. */
    static GestureTrack whole(String light, int r) {
        // Any band not listed, green included, gets the guard motion.
        return switch (light) {
            default -> guard(r); case "red" -> thrust(r); case "black" -> pull(r);
            case "indigo" -> fold(r); case "orange" -> gatherIn(r);
            case "blue" -> bless(r); case "white" -> rise(r);
            case "gold" -> cheer(r); case "yellow" -> slam(r); case "violet" -> point(r);
            case "ultraviolet" -> veil(r);
        };
    }

    /**
     * The strike lands 2 ticks after the wind-up, and the 16 extra ticks leave room to settle.
     */
    private static GestureTrack thrust(int r) {
        GestureTrack.Builder t = GestureTrack.of(r + 16).out(8);
        // wind-up: both arms raised, body leaning in
        RingMoves.arm(t, 10, r, -2.35f, 0.35f, 0.55f, GestureTrack.Curve.IN_OUT_SINE);
        RingMoves.arm(t, 13, r, -0.9f, 0.4f, -0.1f, GestureTrack.Curve.IN_OUT_SINE);
        t.key(22, r, -0.25f, GestureTrack.Curve.IN_OUT_SINE)
               .key(6, r, -0.1f, GestureTrack.Curve.IN_OUT_SINE)
               .key(2, r, -0.04f, GestureTrack.Curve.IN_OUT_SINE);
        RingMoves.followLook(t, r, GestureTrack.Curve.SMOOTH);
        // strike: the arm snaps to point along the aim
        t.back(10, r + 2, GestureTrack.From.AIM_PITCH, -(float) Math.PI / 2f, 1.4f)
               .key(11, r + 2, GestureTrack.From.AIM_YAW, 0f, GestureTrack.Curve.OUT_CUBIC)
               .key(12, r + 2, 0f, GestureTrack.Curve.OUT_CUBIC);
        t.back(22, r + 2, 0.2f, 1.4f).key(6, r + 2, 0f, GestureTrack.Curve.OUT_CUBIC)
               .key(2, r + 2, 0.08f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.arm(t, 13, r + 2, 0.35f, 0f, -0.15f, GestureTrack.Curve.OUT_CUBIC);
        // The kick is timed with the strike keys at r + 2.
        t.kick(r + 2, 10, 5f);
        return t.build();
    }

    /** point: the arm rises across the face, then snaps to point along the aim. */
    private static GestureTrack point(int r) {
        // Two ticks longer than thrust. The kick at r + 9 comes well after the strike at r + 2.
        GestureTrack.Builder t = GestureTrack.of(r + 18).out(9);
        RingMoves.arm(t, 10, r, -1.0f, -0.6f, 0.30f, GestureTrack.Curve.SMOOTH);
        // The look is reached by half the wind-up, but never before tick 1.
        RingMoves.followLook(t, Math.max(1f, r * 0.5f), GestureTrack.Curve.SMOOTH);
        t.key(10, r + 2, GestureTrack.From.AIM_PITCH, -(float) Math.PI / 2f, GestureTrack.Curve.OUT_CUBIC)
               .key(11, r + 2, GestureTrack.From.AIM_YAW, 0f, GestureTrack.Curve.OUT_CUBIC)
               .key(12, r + 2, 0.05f, GestureTrack.Curve.OUT_CUBIC);
        t.kick(r + 9, 10, -2f);
        return t.build();
    }

    /** pull: the arm reaches along the aim through the wind-up, then draws back
     *  with the hand opening as the pull arrives. */
    private static GestureTrack pull(int r) {
        // The draw back ends at r + 12, so the track needs r + 22 ticks to finish and fade.
        GestureTrack.Builder t = GestureTrack.of(r + 22).out(10);
        t.key(10, r, GestureTrack.From.AIM_PITCH, -1.5f, GestureTrack.Curve.SMOOTH)
               .key(11, r, GestureTrack.From.AIM_YAW, 0f, GestureTrack.Curve.SMOOTH)
               .key(12, r, 0.05f, GestureTrack.Curve.SMOOTH);
        t.key(2, r, 0.06f, GestureTrack.Curve.SMOOTH);
        // The look is reached one tick before the wind-up ends, but never before tick 1.
        RingMoves.followLook(t, Math.max(1f, r - 1f), GestureTrack.Curve.SMOOTH);
        // hold + 12 must stay equal to windUp + PULL_ARRIVE_TICK, so change the two together.
        int hold = r;
        t.kick(hold, 10, 3f);
        // draw back: reached by the pull's arrival
        RingMoves.arm(t, 10, hold + 12, -0.95f, -0.85f, 0.25f, GestureTrack.Curve.IN_OUT_SINE);
        t.key(2, hold + 12, -0.06f, GestureTrack.Curve.IN_OUT_SINE);
        t.key(8, hold + 12, -0.1f, GestureTrack.Curve.IN_OUT_SINE).key(9, hold + 12, 0f, GestureTrack.Curve.IN_OUT_SINE);
        return t.build();
    }

    private static GestureTrack fold(int r) {
        // Only fold sets its own fade-in, and that fade-in matches the coil's rule.
        GestureTrack.Builder t = GestureTrack.of(r + 14).in(Math.min(2f, r * 0.5f)).out(6);
        // wind-up: both arms folded in toward the chest
        RingMoves.arm(t, 10, r, -1.0f, -0.9f, 0f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 13, r, -1.0f, 0.9f, 0f, GestureTrack.Curve.SMOOTH);
        t.key(7, r, 0.25f, GestureTrack.Curve.SMOOTH).key(5, r, 0.06f, GestureTrack.Curve.SMOOTH).key(8, r, 0.2f, GestureTrack.Curve.SMOOTH);
        // strike: both arms spread out wide
        RingMoves.arm(t, 10, r + 4, 0.2f, 0f, 0.9f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.arm(t, 13, r + 4, 0.2f, 0f, -0.9f, GestureTrack.Curve.OUT_CUBIC);
        t.key(7, r + 4, 0f, GestureTrack.Curve.OUT_CUBIC).key(5, r + 4, 0f, GestureTrack.Curve.OUT_CUBIC)
               .key(2, r + 4, -0.08f, GestureTrack.Curve.OUT_CUBIC).key(8, r + 4, -0.25f, GestureTrack.Curve.OUT_CUBIC);
        // settle
        RingMoves.arm(t, 10, r + 8, 0f, 0.0f, 0.1f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 13, r + 8, 0f, 0.0f, -0.1f, GestureTrack.Curve.SMOOTH);
        t.key(2, r + 8, 0f, GestureTrack.Curve.SMOOTH).key(8, r + 8, 0f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    /** orange: both hands spread up and apart, then sweep inward. */
    private static GestureTrack gatherIn(int r) {
        // The inward sweep lands at r + 12, with a small kick at the same tick.
        GestureTrack.Builder t = GestureTrack.of(r + 20).out(8);
        RingMoves.arm(t, 10, r, -1.3f, 0.55f, 0.35f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 13, r, -1.3f, -0.55f, -0.35f, GestureTrack.Curve.SMOOTH);
        t.key(2, r, 0.05f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, r + 12, -1.15f, -0.9f, 0.1f, GestureTrack.Curve.IN_OUT_SINE);
        RingMoves.arm(t, 13, r + 12, -1.15f, 0.9f, -0.1f, GestureTrack.Curve.IN_OUT_SINE);
        t.key(2, r + 12, 0f, GestureTrack.Curve.IN_OUT_SINE);
        t.kick(r + 12, 5, 0.8f);
        return t.build();
    }

    /**
     * Here the wrist keys settle at r + 3, after the arm's back move at r + 2.
     */
    private static GestureTrack guard(int r) {
        GestureTrack.Builder t = GestureTrack.of(r + 20).out(8);
        RingMoves.arm(t, 10, r, -1.4f, -1.15f, 0.1f, GestureTrack.Curve.SMOOTH);
        t.key(8, r, 0.15f, GestureTrack.Curve.SMOOTH).key(7, r, 0.1f, GestureTrack.Curve.SMOOTH);
        RingMoves.back(t, 10, r + 2, -2.2f, -0.7f, 0.1f, 1.6f);
        t.key(7, r + 3, 0f, GestureTrack.Curve.OUT_CUBIC).key(8, r + 3, 0f, GestureTrack.Curve.OUT_CUBIC)
               .key(2, r + 4, -0.05f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    /** blue: the hand rests low, then rises eased with the wrist opening. */
    private static GestureTrack bless(int r) {
        GestureTrack.Builder t = GestureTrack.of(r + 26).out(10);
        RingMoves.arm(t, 10, r, -1.02f, -1.04f, -0.15f, GestureTrack.Curve.SMOOTH);
        t.key(8, r, 0.35f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, r + 8, -1.55f, 0.25f, 0.45f, GestureTrack.Curve.IN_OUT_SINE);
        t.key(8, r + 8, -0.15f, GestureTrack.Curve.IN_OUT_SINE);
        // Channel 15 holds its value through the wind-up and moves only between r and r + 8.
        t.hold(15, r).key(15, r + 8, -0.35f, GestureTrack.Curve.IN_OUT_SINE);
        return t.build();
    }

    /** white: arms drop to a low ready pose, then spring up overhead. */
    private static GestureTrack rise(int r) {
        GestureTrack.Builder t = GestureTrack.of(r + 26).out(12);
        t.key(5, r, 0.08f, GestureTrack.Curve.SMOOTH).key(7, r, 0.2f, GestureTrack.Curve.SMOOTH).key(8, r, 0.3f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, r, -0.5f, 0f, 0.1f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 13, r, -0.5f, 0f, -0.1f, GestureTrack.Curve.SMOOTH);
        // Both arms spring to the overhead pose by r + 8, while the other keys of that pose settle
        // at r + 4.
        RingMoves.spring(t, 10, r + 8, -2.7f, 0.2f, 0.55f, 300f, 0.7f);
        RingMoves.spring(t, 13, r + 8, -2.7f, -0.2f, -0.55f, 300f, 0.7f);
        t.key(5, r + 4, -0.04f, GestureTrack.Curve.OUT_CUBIC).key(7, r + 4, 0f, GestureTrack.Curve.OUT_CUBIC).key(8, r + 4, -0.35f, GestureTrack.Curve.OUT_CUBIC);
        t.key(5, r + 10, 0f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    /** gold: a short charge with both arms low, then both thrown up and out. */
    private static GestureTrack cheer(int r) {
        GestureTrack.Builder t = GestureTrack.of(r + 18).out(10);
        t.key(5, r, 0.1f, GestureTrack.Curve.SMOOTH).key(7, r, 0.15f, GestureTrack.Curve.SMOOTH).key(8, r, 0.1f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, r, 0.15f, 0f, 0.25f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 13, r, 0.15f, 0f, -0.25f, GestureTrack.Curve.SMOOTH);
        t.key(5, r + 3, -0.12f, GestureTrack.Curve.OUT_CUBIC).key(7, r + 2, -0.05f, GestureTrack.Curve.OUT_CUBIC).key(8, r + 2, -0.4f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.back(t, 10, r + 3, -2.85f, 0f, 0.6f, 1.4f);
        RingMoves.back(t, 13, r + 3, -2.85f, 0f, -0.6f, 1.4f);
        t.key(5, r + 5, 0f, GestureTrack.Curve.IN_CUBIC);
        t.kick(r + 5, 5, 1.2f);
        return t.build();
    }

    /** yellow: the arm is raised overhead through the wind-up, then drives down
     *  in a springy slam and settles. */
    private static GestureTrack slam(int r) {
        // The recovery ends at r + 21, so the short fade of 4 fits inside the 26 extra ticks.
        GestureTrack.Builder t = GestureTrack.of(r + 26).out(4);
        RingMoves.arm(t, 10, r, -2.95f, -0.1f, 0.12f, GestureTrack.Curve.SMOOTH);
        t.key(22, r, -0.15f, GestureTrack.Curve.SMOOTH).key(2, r, -0.08f, GestureTrack.Curve.SMOOTH).key(5, r, -0.03f, GestureTrack.Curve.SMOOTH).key(15, r, -0.6f, GestureTrack.Curve.SMOOTH);
        t.key(7, r, -0.06f, GestureTrack.Curve.SMOOTH);
        // strike: the drop springs down
        t.spring(7, r + 8, 0.55f, 450f, 0.6f).spring(5, r + 8, 0.22f, 450f, 0.6f);
        RingMoves.spring(t, 10, r + 8, -0.3f, -0.1f, 0.1f, 450f, 0.6f);
        // r + 2 is the strike tick, which must match SLAM_STRIKE_TICK.
        t.key(22, r + 2, 0f, GestureTrack.Curve.OUT_CUBIC).key(2, r + 2, 0.1f, GestureTrack.Curve.OUT_CUBIC)
               .key(15, r + 2, -0.3f, GestureTrack.Curve.OUT_CUBIC);
        t.key(16, r + 2, 0.05f, GestureTrack.Curve.OUT_CUBIC).key(19, r + 2, -0.09f, GestureTrack.Curve.OUT_CUBIC);
        t.key(8, r + 4, -0.3f, GestureTrack.Curve.SMOOTH);
        // recovery: each channel holds, then eases back to rest
        t.hold(8, r + 10).key(8, r + 13, 0f, GestureTrack.Curve.SMOOTH);
        // The recovery is staggered, so channels return to rest at r + 13, r + 17 and r + 21.
        t.hold(7, r + 12).key(7, r + 17, 0f, GestureTrack.Curve.SMOOTH);
        t.hold(5, r + 14).key(5, r + 21, 0f, GestureTrack.Curve.SMOOTH);
        t.hold(16, r + 14).hold(19, r + 14).key(16, r + 21, 0f, GestureTrack.Curve.SMOOTH)
               .key(19, r + 21, 0f, GestureTrack.Curve.SMOOTH);
        // The arm holds its strike pose until r + 10, then eases out by r + 19.
        RingMoves.hold(t, 10, r + 10);
        RingMoves.arm(t, 10, r + 19, 0f, 0f, 0.05f, GestureTrack.Curve.SMOOTH);
        t.hold(15, r + 10).key(15, r + 19, -0.05f, GestureTrack.Curve.SMOOTH);
        t.hold(2, r + 12).key(2, r + 19, 0f, GestureTrack.Curve.SMOOTH);
        return t.build();
    }

    /** ultraviolet: a quiet press, the hand drawn across the face. */
    private static GestureTrack veil(int r) {
        // This is the shortest track; its last keys land at r + 4.
        GestureTrack.Builder t = GestureTrack.of(r + 11).out(8);
        RingMoves.arm(t, 10, r, -1.2f, 0.6f, 0.2f, GestureTrack.Curve.SMOOTH);
        RingMoves.head(t, r, 0.2f, 0.8f, GestureTrack.Curve.SMOOTH);
        RingMoves.arm(t, 10, r + 3, -1.2f, -1.1f, 0.1f, GestureTrack.Curve.OUT_CUBIC);
        RingMoves.head(t, r + 4, 0.3f, -0.3f, GestureTrack.Curve.OUT_CUBIC);
        return t.build();
    }
}
