package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.render.LaserRifleRenderer;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.laser.BeamMeetings;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side copy of the combined beams the server last reported: the knots, the cut each rifle's beam gets, and the
 * endings of knots that went away.
 */
public final class CombinedBeams {
    /**
     * A knot as last heard, the knot it stepped from (its own earlier report, or the knot it
     * continues), and the clock tick it was heard on.
     */
    public record Seen(CombinedBeamsPayload.Knot knot, @Nullable CombinedBeamsPayload.Knot before, long heardAt) {
        /** The 0..1 the step to this knot has carried so far. */
        private float share(float partialTick) {
            // The step finishes one tick after hearing. Heard at tick 10 with the clock at 10 and
            // partialTick 0.4 gives 0.4, and from tick 11 on it gives 1.
            return Math.clamp(WeaponClient.clock() - heardAt + partialTick, 0, 1);
        }

        /** Where the ball sits, stepped from the previous knot's point over one tick. */
        public Vec3 point(float partialTick) {
            // The point steps from any previous knot. Aim and length step only from a combined
            // one.
            return before == null ? knot.point() : before.point().lerp(knot.point(), share(partialTick));
        }

        /** Which way it points, stepped from a combined previous knot. */
        public Vec3 aim(float partialTick) {
            if (before == null || !before.combined()) return knot.aim();
            Vec3 aim = before.aim().lerp(knot.aim(), share(partialTick));
            // Nearly opposite directions average towards zero, so the step snaps to the new aim there.
            return aim.lengthSqr() < 1e-6 ? knot.aim() : aim.normalize();
        }

        /** How far it reaches, stepped only from a combined previous knot. */
        public float length(float partialTick) {
            return before == null || !before.combined()
                    ? knot.length()
                    : before.length() + (knot.length() - before.length()) * share(partialTick);
        }

        /** Whether this knot is a combined ball. */
        public boolean combined() {
            return knot.combined();
        }

        /** The knot this one stepped from, or null. */
        public @Nullable CombinedBeamsPayload.Knot before() {
            return before;
        }
    }

    /** How long a knot or cut is kept without being heard again. */
    public static final int KEPT_TICKS = 100;

    /** What is left of a knot once it ended: its beam's fade and, where it shrinks, the ball drawing back. */
    public record Ending(CombinedBeamsPayload.Knot knot, Vec3 point, long at, float age,
                         @Nullable WeaponClient.Fade fade, boolean remote, boolean shrinks) {
        /** Ticks since the tick after it ended. */
        public float since(float partialTick) {
            // The minus 1 starts the count a tick after the ending. Ended at tick 20, with the
            // clock at 21 and partialTick 0.5, this gives 0.5.
            return Math.max(0, WeaponClient.clock() - at - 1 + partialTick);
        }

        /** The knot's age when it ended plus the ticks since. */
        public float age(float partialTick) {
            // Unlike since, this counts from the ending tick itself.
            return age + Math.max(0, WeaponClient.clock() - at + partialTick);
        }

        /** 1 while full, falling to 0 over {@link #SHRINK_TICKS}; 0 when it does not shrink. */
        public float shrink(float partialTick) {
            // With SHRINK_TICKS at 6, three ticks since gives 1 - 3/6 = 0.5.
            return shrinks ? 1 - Math.clamp(since(partialTick) / SHRINK_TICKS, 0, 1) : 0;
        }

        /** Done once it has shrunk away and its fade, if any, is over. */
        public boolean over() {
            // Judged at whole ticks (partialTick 0), so an ending counts as over on the tick its
            // shrink reaches 0.
            return shrink(0) <= 0 && (fade == null || fade.over());
        }

        /**
         * The same ending with its shrink switched off, so only its fade keeps it alive.
         */
        private Ending beamOnly() {
            return new Ending(knot, point, at, age, fade, remote, false);
        }

        public @Nullable WeaponClient.Fade fade() {
            return fade;
        }
    }

    /**
     * Ticks a ball takes to shrink away once its knot ends.
     */
    public static final float SHRINK_TICKS = 6;
    /** How long a beam must have shown before it counts as open. */
    public static final float OPEN_TICKS = 4;

    /** The tick a knot opened and the tick its beam did. */
    private record Opened(long knot, long beam) {
    }

    /**
     * Cuts by rifle. The whole map is replaced by each payload.
     */
    private static final Map<Long, CombinedBeamsPayload.Cut> CUTS = new HashMap<>();

    /**
     * Knots by family. Insertion order follows the payload, and knots() returns them in that
     * order.
     */
    private static final Map<Long, Seen> KNOTS = new LinkedHashMap<>();

    /** Endings still shrinking, by knot family. */
    private static final Map<Long, Ending> ENDING = new HashMap<>();

    /** Endings with only a fade left. */
    private static final List<Ending> FADING = new ArrayList<>();

    // When each knot and its beam opened, by family.
    private static final Map<Long, Opened> OPENED = new HashMap<>();

    /**
     * Clock tick the current cuts were heard, used to expire them.
     */
    private static long cutsAt;
    /**
     * The world the stream belongs to. It is null before anything is heard and after clear().
     */
    private static @Nullable Level heardIn;

    private CombinedBeams() {
    }

    /** Whether the stream belongs to the given world; if not, clears it and takes that world. */
    private static boolean here(@Nullable Level level) {
        // Worlds are compared by reference, so any change of world drops everything heard so far.
        if (level == heardIn) return true;
        clear();
        heardIn = level;
        return false;
    }

    /**
     * The order matters. Departing knots are ended while OPENED still holds their opening times,
     * and new times are built before OPENED is replaced, because opened() reads the old times of
     * the knot each one continues.
     */
    public static void heard(CombinedBeamsPayload payload) {
        Level level = Minecraft.getInstance().level;
        // Used only for its clearing on a world change.
        here(level);
        long now = WeaponClient.clock();
        // Rifles missing from this payload lose their cut at once.
        CUTS.clear();
        for (CombinedBeamsPayload.Cut cut : payload.cuts()) {
            // Cuts without a usable length are dropped.
            if (!Float.isFinite(cut.length()) || cut.length() < 0) continue;
            // A rifle listed twice keeps its last cut.
            CUTS.put(cut.rifle(), cut);
        }
        cutsAt = now;

        Map<Long, Seen> kept = new LinkedHashMap<>();
        Map<Long, Seen> from = new HashMap<>();
        Map<Long, CombinedBeamsPayload.Knot> takers = new HashMap<>();
        List<Ending> back = new ArrayList<>();
        for (CombinedBeamsPayload.Knot told : payload.knots()) {
            CombinedBeamsPayload.Knot knot = clean(told);
            if (knot == null) continue;
            long family = knot.family();
            Seen known = KNOTS.get(family);
            // Fall back to the knot this one continues only when the family is new. A continues
            // value of 0 means none.
            Seen was = known != null || knot.continues() == 0 ? known : KNOTS.get(knot.continues());
            // A new knot continuing an old one takes its place.
            if (known == null && was != null) takers.put(was.knot().family(), knot);
            if (was != null) from.put(family, was);
            // Every knot in the payload is stamped with now, which keeps it from going stale.
            kept.put(family, new Seen(knot, was == null ? null : was.knot(), now));
            // A knot that stops being combined ends the ball it had.
            if (known != null && known.combined() && !knot.combined()) {
                // Its ball is kept, so it does not shrink, but its beam fades.
                end(known, true, false, level, now);
            }
            // A knot heard again takes back its shrinking ending. A fade still running is sorted
            // out after the new opening times exist.
            Ending gone = ENDING.remove(family);
            if (gone != null && gone.fade() != null && !gone.fade().over()) back.add(gone);
        }
        // Still the previous payload's knots.
        for (Seen was : KNOTS.values()) {
            long family = was.knot().family();
            if (kept.containsKey(family)) continue;
            CombinedBeamsPayload.Knot taker = takers.get(family);
            // A knot with a taker keeps its ball, and its beam too when both are combined.
            end(was, taker != null, taker != null && was.combined() && taker.combined(), level, now);
        }
        KNOTS.clear();
        KNOTS.putAll(kept);
        // Opening times carry over from the knot each one continues.
        Map<Long, Opened> next = new HashMap<>();
        // Collected into a separate map, because opened() must read the previous OPENED.
        for (Seen seen : KNOTS.values()) {
            next.put(seen.knot().family(), opened(seen, from.get(seen.knot().family()), level, now));
        }
        OPENED.clear();
        OPENED.putAll(next);
        // Fades cut short by their knot coming back run on beam-only, unless that knot is combined with its beam open.
        for (Ending gone : back) {
            Seen seen = KNOTS.get(gone.knot().family());
            if (seen != null && seen.combined() && beamAge(seen, 0) >= OPEN_TICKS) continue;
            FADING.add(gone.beamOnly());
        }
    }

    /** When the knot and its beam opened, carried over from the knot it continues. */
    private static Opened opened(Seen seen, @Nullable Seen was, @Nullable Level level, long now) {
        CombinedBeamsPayload.Knot knot = seen.knot();
        Opened before = was == null ? null : OPENED.get(was.knot().family());
        // First sighting, or the continued knot has no opening record. If now is 50 and the
        // reported age is 8, it opened at 42, so age() reads 8.
        if (before == null) {
            // A first sighting counts back by the knot's reported age; a held one opens next tick.
            long from = now - knot.age();
            // Opening at now + 1 keeps it unopened. tick() pushes it on while the hold lasts.
            long beamAt = level != null && beamHeld(level, knot) ? now + 1 : from;
            return new Opened(level != null && knotHeld(level, knot) ? now + 1 : from, beamAt);
        }
        // A knot that turns combined opens its beam now, or next tick while held.
        return knot.combined() && !was.combined()
                ? new Opened(before.knot(), level != null && beamHeld(level, knot) ? now + 1 : now)
                : before;
    }

    /**
     * Turns a knot that left the stream into an ending: a shrink unless its ball is kept, and a fade of its beam
     * unless that is kept.
     */
    private static void end(Seen was, boolean keepsKnot, boolean keepsBeam, @Nullable Level level, long now) {
        // Without a world, nothing is kept to shrink or fade.
        if (level == null) return;
        CombinedBeamsPayload.Knot knot = was.knot();
        float age = age(was, 0);
        float beam = beamAge(was, 0);
        boolean remote = !near(level, knot);
        // A knot that never opened has nothing to shrink.
        boolean shrinks = !keepsKnot && age > 0;
        WeaponClient.Fade fade = null;
        // Only a combined knot with some length and a beam that has shown gets a fade.
        if (!keepsBeam && knot.combined() && knot.length() > 0 && beam > 0
                && !ShoulderBeamsClient.ownPair(level, knot)) {
            LaserBeam.Last last = new LaserBeam.Last(knot.family(), knot.point(), knot.aim(), knot.length(),
                    knot.lands(), knot.endless(), knot.pull(), beam, knot.halfWidth(), knot.neck());
            // A feeds value of 0 means the beam leads into no further knot.
            LaserRifleRenderer.Join join = knot.feeds() == 0L ? LaserRifleRenderer.Join.NONE
                    : LaserRifleRenderer.joinInto(knot.feeds(), knot.aim(), knot.halfWidth(), knot.pull(), 0);
            fade = WeaponClient.fade(last, level, null, remote, false, join, LaserRifleRenderer.colours(knot));
        }
        // Shrinking endings are keyed by family, so a later ending of the same family replaces an
        // earlier one. Fade-only endings collect in a list.
        if (shrinks) {
            ENDING.put(knot.family(), new Ending(knot, knot.point(), now, age, fade, remote, true));
        } else if (fade != null) {
            FADING.add(new Ending(knot, knot.point(), now, age, fade, remote, false));
        }
    }

    /**
     * Null for a knot with non-finite numbers or, when combined, a near-zero aim; otherwise the knot with its aim
     * normalised and its values clamped.
     */
    private static CombinedBeamsPayload.@Nullable Knot clean(CombinedBeamsPayload.Knot knot) {
        if (!finite(knot.point()) || !finite(knot.aim())
                || !Float.isFinite(knot.radius()) || !Float.isFinite(knot.length())
                || !Float.isFinite(knot.halfWidth()) || !Float.isFinite(knot.neck())
                || !Float.isFinite(knot.pull()) || !Float.isFinite(knot.blast())) {
            return null;
        }
        Vec3 aim = knot.aim();
        if (knot.combined()) {
            double size = aim.length();
            // Only combined knots need an aim. Others keep theirs as sent, unnormalised.
            if (size < 0.001) return null;
            aim = aim.scale(1 / size);
        }
        // Count and pull are raised to at least 1. Radius, length, half width, neck, blast and age
        // are raised to at least 0.
        return new CombinedBeamsPayload.Knot(knot.family(), knot.continues(), knot.feeds(), knot.kind(),
                Math.max(1, knot.count()), knot.sources(), knot.point(),
                Math.max(0, knot.radius()), aim, Math.max(0, knot.length()), Math.max(0, knot.halfWidth()),
                Math.max(0, knot.neck()), Math.max(1, knot.pull()), Math.max(0, knot.blast()),
                knot.lands(), knot.endless(), Math.max(0, knot.age()), knot.shade(), knot.sides());
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /** Whether any of the knot's sources is a shoulder beam or a laser rifle present in this world. */
    public static boolean near(Level level, CombinedBeamsPayload.Knot knot) {
        // Sources are read as packed block positions when looking for a rifle.
        for (long source : knot.sources()) {
            if (ShoulderBeamsClient.present(level, source)
                    || level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity) return true;
        }
        return false;
    }

    /** Retires stale cuts and knots, drops finished endings, and keeps held openings pushed to the next tick. */
    public static void tick(Level level) {
        // A different world was cleared and waits for the next payload.
        if (!here(level)) return;
        long now = WeaponClient.clock();
        // Cuts are only replaced by the next payload, so they expire on their own.
        if (now - cutsAt > KEPT_TICKS) CUTS.clear();
        List<Seen> stale = new ArrayList<>();
        for (Seen seen : KNOTS.values()) {
            // A clock earlier than the hearing tick also counts as stale.
            if (now - seen.heardAt() > KEPT_TICKS || now < seen.heardAt()) stale.add(seen);
        }
        // All stale knots are ended before any is removed, since ending reads their opening times
        // from OPENED.
        for (Seen seen : stale) end(seen, false, false, level, now);
        for (Seen seen : stale) {
            KNOTS.remove(seen.knot().family());
            OPENED.remove(seen.knot().family());
        }
        ENDING.values().removeIf(Ending::over);
        FADING.removeIf(Ending::over);

        for (Seen seen : KNOTS.values()) {
            long family = seen.knot().family();
            Opened opened = OPENED.get(family);
            if (opened == null) continue;
            // Only an opening that has not yet passed (at now or later) is pushed again while
            // held. Once it lies before now it stays fixed.
            long knot = opened.knot() < now || !knotHeld(level, seen.knot()) ? opened.knot() : now + 1;
            long beam = opened.beam() < now || !beamHeld(level, seen.knot()) ? opened.beam() : now + 1;
            if (knot != opened.knot() || beam != opened.beam()) OPENED.put(family, new Opened(knot, beam));
        }
    }

    /**
     * Whether the knot's opening waits: on a source rifle cut into it that is not open yet, or on a combined knot
     * feeding it whose beam is still young.
     */
    private static boolean knotHeld(Level level, CombinedBeamsPayload.Knot knot) {
        // The knot is held only when there is something to wait on.
        boolean waiting = false;
        for (long source : knot.sources()) {
            // Only rifles whose cut leads into this knot count here. Any one of them already open
            // releases it.
            if (knotOf(source) != knot.family()) continue;
            if (!(level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity rifle)) continue;
            if (open(rifle)) return false;
            waiting = true;
        }
        for (Seen other : KNOTS.values()) {
            if (!other.combined() || other.knot().feeds() != knot.family()) continue;
            if (beamAge(other, 0) >= OPEN_TICKS) return false;
            waiting = true;
        }
        return waiting;
    }

    /** Whether a source rifle is not open yet, or a combined knot feeding this one has a young beam. */
    private static boolean beamHeld(Level level, CombinedBeamsPayload.Knot knot) {
        for (long source : knot.sources()) {
            // Unlike knotHeld, any source rifle that is not open holds the beam, whatever its cut.
            if (level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity rifle && !open(rifle)) return true;
        }
        for (Seen other : KNOTS.values()) {
            if (other.combined() && other.knot().feeds() == knot.family()
                    && beamAge(other, 0) < OPEN_TICKS) {
                return true;
            }
        }
        return false;
    }

    /** A rifle is open once it is firing and has shown for {@link #OPEN_TICKS}. */
    private static boolean open(LaserRifleBlockEntity rifle) {
        return rifle.phase() == WeaponCycle.Phase.FIRING && rifle.shown() >= OPEN_TICKS;
    }

    /** Ticks since the knot opened. */
    public static float age(Seen seen, float partialTick) {
        Opened opened = OPENED.get(seen.knot().family());
        // Without an opening record, it counts back from when it was heard by its reported age.
        return since(opened == null ? seen.heardAt() - seen.knot().age() : opened.knot(), partialTick);
    }

    /** Ticks since both the knot and its beam opened. */
    public static float beamAge(Seen seen, float partialTick) {
        Opened opened = OPENED.get(seen.knot().family());
        return since(opened == null ? seen.heardAt() - seen.knot().age()
                : Math.max(opened.knot(), opened.beam()), partialTick);
    }

    private static float since(long from, float partialTick) {
        // Never negative, so an opening at now + 1 reads 0.
        return Math.max(0, WeaponClient.clock() - from + partialTick);
    }

    /** The knots heard in this world, or none for another. */
    public static List<Seen> knots(Level level) {
        if (!here(level)) return List.of();
        // A copy, so callers cannot change the map.
        return new ArrayList<>(KNOTS.values());
    }

    /** The unfinished endings in this world, or none for another. */
    public static List<Ending> ending(Level level) {
        if (!here(level)) return List.of();
        List<Ending> ending = new ArrayList<>();
        for (Ending end : ENDING.values()) if (!end.over()) ending.add(end);
        for (Ending end : FADING) if (!end.over()) ending.add(end);
        return ending;
    }

    /** The length a rifle's beam is cut to, or +∞ when this world's stream does not cut it. */
    public static double cut(Level level, long rifle) {
        // Checks the world without clearing, unlike here().
        if (level != heardIn) return Double.POSITIVE_INFINITY;
        CombinedBeamsPayload.Cut cut = CUTS.get(rifle);
        // A rifle whose side of an overpowered knot goes on is not cut.
        return cut == null || goesOn(cut) ? Double.POSITIVE_INFINITY : cut.length();
    }

    /** The knot a rifle's beam is cut into, or 0. */
    public static long knotOf(long rifle) {
        // No world check. It reads whatever cuts were last heard.
        CombinedBeamsPayload.Cut cut = CUTS.get(rifle);
        return cut == null || goesOn(cut) ? 0 : cut.knot();
    }

    /** Whether the rifle's side of an overpowered knot goes on past it. */
    private static boolean goesOn(CombinedBeamsPayload.Cut cut) {
        Seen at = KNOTS.get(cut.knot());
        if (at == null || !at.knot().overpowered()) return false;
        CombinedBeamsPayload.Side side = at.knot().side(cut.rifle());
        return side != null && side.goesOn();
    }

    /** The knot with its step, or null. */
    public static @Nullable Seen seen(long family) {
        return KNOTS.get(family);
    }

    /** The knot heard or ending under that family, or null. */
    public static @Nullable CombinedBeamsPayload.Knot knot(long family) {
        Seen seen = KNOTS.get(family);
        if (seen != null) return seen.knot();
        Ending ending = ENDING.get(family);
        return ending == null ? null : ending.knot();
    }

    /** Walks the feeds from the rifle's knot to the end of its combined chain. */
    public static BeamMeetings.Status status(Level level, long rifle) {
        if (level != heardIn) return BeamMeetings.Status.NONE;
        CombinedBeamsPayload.Cut cut = CUTS.get(rifle);
        Seen at = cut == null || cut.ended() ? null : KNOTS.get(cut.knot());
        if (at == null) return BeamMeetings.Status.NONE;
        if (at.knot().kind() == BeamMeetings.Kind.STOPPED) return new BeamMeetings.Status(BeamMeetings.Kind.STOPPED, 0);
        // Bounded by the number of knots, so a loop in the feeds cannot spin forever.
        for (int step = 0; step < KNOTS.size(); step++) {
            CombinedBeamsPayload.Knot knot = at.knot();
            if (!knot.combined()) return new BeamMeetings.Status(knot.kind(), knot.count() - 1);
            Seen next = knot.feeds() == 0 ? null : KNOTS.get(knot.feeds());
            // Stops at the last combined knot, which gives the status.
            if (next == null || next.knot().kind() == BeamMeetings.Kind.STOPPED) break;
            at = next;
        }
        return new BeamMeetings.Status(BeamMeetings.Kind.COMBINED, at.knot().count() - 1);
    }

    public static int count() {
        return KNOTS.size();
    }

    public static boolean has(long family) {
        return KNOTS.containsKey(family);
    }

    public static int endingCount() {
        return ENDING.size() + FADING.size();
    }

    public static void clear() {
        CUTS.clear();
        KNOTS.clear();
        ENDING.clear();
        FADING.clear();
        OPENED.clear();
        heardIn = null;
    }
}
