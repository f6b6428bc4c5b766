package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.config.WeaponSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.LongStream;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * How a level's beams meet one another: which fuse into a combined beam, which stop each other
 * head on, and which a stronger beam stops and runs on past.
 *
 * <p>Every beam runs out from its muzzle at the same speed, so two beams meet when the later of
 * them reaches the place they touch. Meetings are taken in that order: a beam cut at an earlier
 * meeting never reaches a later one, and a combined beam runs on from its meeting as a beam of
 * its own, which may meet others in turn.
 *
 * @see BeamMeeting
 */
public final class BeamMeetings {

    /** Beams running closer than this to the same way pass each other without meeting. */
    public static final double SAME_WAY_COS = 0.94;

    /** As {@link #SAME_WAY_COS}, for two beams that met last tick: they hold on longer. */
    public static final double SAME_WAY_HELD_COS = 0.985;

    /** Beams aimed closer than this to straight at each other meet head on. */
    public static final double HEAD_ON_COS = 0.966;

    /** A beam turned further than this against the group's net push keeps the group apart. */
    public static final double BACK_UP_COS = 0.2;

    /**
     * The share of their summed pull that meeting beams must still push with, all together, to
     * fuse. Two equal beams at right angles push with 0.71 of it.
     */
    static final double BLOOM = 0.5;

    private BeamMeetings() {}

    /** What became of a beam at a meeting. */
    public enum Kind {
        /** It met nothing. */
        NONE,
        /** It fused with the others into one beam. */
        COMBINED,
        /** Equal beams stopped each other. */
        CLASH,
        /** A stronger beam, head on, stopped it and runs on. */
        OVERPOWERED,
        /** A stronger beam crossing it stopped it and runs on. */
        STOPPED;

        /** Whether another beam stopped this meeting's beams and went on. */
        public boolean stops() {
            return this == OVERPOWERED || this == STOPPED;
        }
    }

    /** A beam's meeting as its weapon reports it: what kind, and with how many others. */
    public record Status(Kind kind, int others) {
        public static final Status NONE = new Status(Kind.NONE, 0);
    }

    /**
     * One beam that came into a meeting.
     *
     * @param id    the source's id for a source's own beam, or the family of a combined beam
     * @param rifle whether it is a source's own beam rather than a combined one
     * @param cut   how far along that beam the meeting is
     */
    public record Member(long id, boolean rifle, double cut) {}

    /**
     * Where a source's beam was cut short.
     *
     * @param length how far from its muzzle the beam reaches
     * @param knot   the index of the meeting it ends in
     */
    public record Cut(double length, int knot) {}

    /**
     * One place where beams met.
     *
     * @param index     its position in {@link Result#meetings()}
     * @param family    its id, from every source that took part
     * @param sources   the sources of the beams that ended here, sorted
     * @param members   the beams that ended here
     * @param neck      how wide the beams came in
     * @param out       the combined beam that leaves it, for {@link Kind#COMBINED}
     * @param stoppedBy the beam that stopped the members and ran on (a source id or a combined
     *                  beam's family), or 0 when none did
     */
    public record Meeting(int index, long family, Kind kind, long[] sources, List<Member> members,
            Vec3 point, double radius, double neck, @Nullable BeamMeeting.CombinedBeam out, long stoppedBy) {

        public Meeting {
            members = List.copyOf(members);
        }
    }

    /** Which beams met last time, so a meeting holds on through small wobbles. */
    public record Memory(Set<Long> pairs) {
        public static final Memory EMPTY = new Memory(Set.of());

        public Memory {
            pairs = Set.copyOf(pairs);
        }

        /** Whether the two beams met last time. */
        public boolean held(long a, long b) {
            return pairs.contains(BeamMeeting.pair(a, b));
        }
    }

    /** What the beams came to. */
    public record Result(List<Meeting> meetings, Map<Long, Cut> cuts, Memory memory) {
        public static final Result EMPTY = new Result(List.of(), Map.of(), Memory.EMPTY);

        public Result {
            meetings = List.copyOf(meetings);
            cuts = Map.copyOf(cuts);
        }

        /** Where the source's own beam was cut, or null if it runs its full reach. */
        @Nullable
        public Cut cut(long source) {
            return cuts.get(source);
        }

        /**
         * The source's meeting: the kind of the knot its beam ends in, or of the last combined
         * knot its beam runs on through.
         */
        public Status status(long source) {
            Cut cut = cuts.get(source);
            if (cut == null) return Status.NONE;
            Meeting at = meetings.get(cut.knot());
            if (at.kind() == Kind.STOPPED) return new Status(Kind.STOPPED, 0);
            // Bounded by the number of meetings, so feeds that looped could not spin forever.
            for (int step = 0; step < meetings.size(); step++) {
                if (at.kind() != Kind.COMBINED) return new Status(at.kind(), at.sources().length - 1);
                BeamMeeting.CombinedBeam out = at.out();
                Meeting next = out == null || !out.cut() || out.feeds() >= meetings.size()
                        ? null : meetings.get(out.feeds());
                // A combined beam stopped further on still reports the combining it did.
                if (next == null || next.kind() == Kind.STOPPED) break;
                at = next;
            }
            return new Status(Kind.COMBINED, at.sources().length - 1);
        }
    }

    /** Looks along beams for the resolver, against the level they are in. */
    public interface Tracer {

        /** Where a beam from {@code from} along {@code aim} stops. */
        LaserReach.Hit trace(Vec3 from, Vec3 aim);

        /** As {@link #trace(Vec3, Vec3)}, never further than {@code range}. */
        default LaserReach.Hit trace(Vec3 from, Vec3 aim, double range) {
            LaserReach.Hit hit = trace(from, aim);
            // A beam that would run past its range ends there, in the open.
            return !(hit.reach() > range) ? hit
                    : new LaserReach.Hit(range, null, from.add(aim.scale(range)), false);
        }

        /** Whether nothing stands between the two points. */
        boolean clear(Vec3 from, Vec3 to);
    }

    /**
     * The bounds of a combined beam.
     *
     * @param widest    the widest half width it may reach
     * @param blastBase the blast radius of a beam charged once
     * @param blastCap  the largest blast its summed pull may give it
     */
    public record Limits(double widest, double blastBase, double blastCap) {

        public static Limits of(WeaponSettings.Laser laser) {
            // The config gives the full width; the blast is capped at what one beam charged to the
            // limit makes.
            return new Limits(laser.combinedWidthLimit() / 2, laser.blastRadius(),
                    LaserBeam.blastRadius(laser.blastRadius(), laser.overchargeLimit()));
        }
    }

    /** A beam still running during a resolve. */
    private static final class Runner {
        final BeamMeeting.Beam beam;
        /** The meeting whose combined beam this is, or -1 for a source's own beam. */
        final int madeBy;
        boolean running = true;

        Runner(BeamMeeting.Beam beam, int madeBy) {
            this.beam = beam;
            this.madeBy = madeBy;
        }

        /** How far light has run when it reaches {@code along} on this beam. */
        double time(double along) {
            return beam.start() + along;
        }
    }

    /** A touch between two runners, found once: runners do not change while they run. */
    private record Found(Runner a, Runner b, BeamMeeting.Touch touch, double time) {}

    /** One meeting under construction. */
    private record Made(Kind kind, List<Runner> ended, List<Double> cuts, Vec3 point, double radius,
            double neck, @Nullable Runner stopper) {}

    /** Settles the beams against each other. */
    public static Result resolve(List<BeamMeeting.Beam> beams, Tracer tracer, Limits limits, Memory memory) {
        List<Runner> runners = new ArrayList<>();
        for (BeamMeeting.Beam beam : beams) if (beam != null && beam.sound()) runners.add(new Runner(beam, -1));
        if (runners.size() < 2) return Result.EMPTY;

        List<Made> made = new ArrayList<>();
        List<BeamMeeting.CombinedBeam> outs = new ArrayList<>();
        Map<Long, Cut> cuts = new HashMap<>();
        Set<Long> pairs = new HashSet<>();
        Map<Long, Found> found = new HashMap<>();

        // Each meeting ends at least one beam and adds at most one for two it ends, so this bound
        // is never reached by a sound run.
        for (int round = 0, most = 2 * runners.size() + 2; round < most; round++) {
            Found first = null;
            List<Runner> live = new ArrayList<>();
            for (Runner runner : runners) if (runner.running) live.add(runner);
            for (int i = 0; i < live.size(); i++) {
                for (int j = i + 1; j < live.size(); j++) {
                    Found touch = touch(live.get(i), live.get(j), tracer, memory, found);
                    if (touch != null && (first == null || touch.time() < first.time())) first = touch;
                }
            }
            if (first == null) break;

            // Others touching either beam at the same knot join the meeting.
            List<Runner> group = new ArrayList<>(List.of(first.a(), first.b()));
            List<Double> along = new ArrayList<>(List.of(first.touch().along(), first.touch().otherAlong()));
            Vec3 point = first.touch().point();
            double radius = Math.max(first.a().beam.wideAt(first.touch().along()),
                    first.b().beam.wideAt(first.touch().otherAlong()));
            for (Runner other : live) {
                if (group.contains(other)) continue;
                for (Runner in : List.copyOf(group)) {
                    Found touch = touch(other, in, tracer, memory, found);
                    if (touch == null) continue;
                    double at = touch.a() == other ? touch.touch().along() : touch.touch().otherAlong();
                    if (touch.touch().point().distanceTo(point) <= radius + other.beam.wideAt(at)) {
                        group.add(other);
                        along.add(at);
                        break;
                    }
                }
            }
            double neck = 0;
            for (int i = 0; i < group.size(); i++) neck = Math.max(neck, group.get(i).beam.wideAt(along.get(i)));

            int index = made.size();
            List<BeamMeeting.Beam> members = new ArrayList<>();
            for (Runner runner : group) members.add(runner.beam);
            // combine gives null for beams that cannot fuse.
            BeamMeeting.CombinedBeam out = BeamMeeting.combine(members, point, neck, first.time(), BLOOM, limits, tracer);
            Made meeting;
            if (out != null) {
                meeting = new Made(Kind.COMBINED, group, along, point, radius, neck, null);
                runners.add(new Runner(out.beam(), index));
            } else {
                meeting = split(group, along, point, radius, neck);
            }
            made.add(meeting);
            outs.add(out);
            for (int i = 0; i < meeting.ended().size(); i++) {
                Runner ended = meeting.ended().get(i);
                double length = meeting.cuts().get(i);
                ended.running = false;
                if (ended.madeBy < 0) {
                    cuts.put(ended.beam.id(), new Cut(length, index));
                } else {
                    outs.set(ended.madeBy, outs.get(ended.madeBy).ended(length, index));
                }
            }
            for (int i = 0; i < group.size(); i++) {
                for (int j = i + 1; j < group.size(); j++) {
                    pairs.add(BeamMeeting.pair(group.get(i).beam.id(), group.get(j).beam.id()));
                }
            }
        }

        List<Meeting> meetings = new ArrayList<>();
        for (int index = 0; index < made.size(); index++) {
            Made meeting = made.get(index);
            BeamMeeting.CombinedBeam out = outs.get(index);
            List<BeamMeeting.Beam> ended = new ArrayList<>();
            List<Member> members = new ArrayList<>();
            for (int i = 0; i < meeting.ended().size(); i++) {
                BeamMeeting.Beam beam = meeting.ended().get(i).beam;
                ended.add(beam);
                members.add(new Member(beam.id(), beam.rifle(), meeting.cuts().get(i)));
            }
            long[] sources = BeamMeeting.sources(ended);
            long stoppedBy = meeting.stopper() == null ? 0L : meeting.stopper().beam.id();
            // The family counts every source that took part, the stopper's too.
            long family = out != null ? out.family() : meeting.stopper() == null ? BeamMeeting.family(sources)
                    : BeamMeeting.family(LongStream.concat(LongStream.of(sources),
                            LongStream.of(meeting.stopper().beam.sources())).toArray());
            meetings.add(new Meeting(index, family, meeting.kind(), sources, members, meeting.point(),
                    meeting.radius(), meeting.neck(), out, stoppedBy));
        }
        return new Result(meetings, cuts, new Memory(pairs));
    }

    /** Where two running beams touch, and when, or null if they never do. */
    @Nullable
    private static Found touch(Runner a, Runner b, Tracer tracer, Memory memory, Map<Long, Found> found) {
        long key = BeamMeeting.pair(a.beam.id(), b.beam.id());
        Found known = found.get(key);
        if (known != null || found.containsKey(key)) return known;
        boolean held = memory.held(a.beam.id(), b.beam.id());
        BeamMeeting.Touch touch = BeamMeeting.touch(a.beam, b.beam, b.beam.length(), held, tracer);
        Found made = touch == null ? null
                : new Found(a, b, touch, Math.max(a.time(touch.along()), b.time(touch.otherAlong())));
        found.put(key, made);
        return made;
    }

    /**
     * A meeting whose beams cannot fuse: the side with more beams, or the same number pulling
     * harder, stops the other and runs on; equal sides stop each other.
     */
    private static Made split(List<Runner> group, List<Double> along, Vec3 point, double radius, double neck) {
        Runner strongest = group.getFirst();
        for (Runner runner : group) {
            if (BeamStrength.of(runner.beam).beats(BeamStrength.of(strongest.beam))) strongest = runner;
        }
        // Sides by heading: with the strongest beam, or against it.
        List<Runner> with = new ArrayList<>(), against = new ArrayList<>();
        int beams = 0, otherBeams = 0;
        float pull = 0, otherPull = 0;
        for (Runner runner : group) {
            if (runner.beam.aim().dot(strongest.beam.aim()) >= 0) {
                with.add(runner);
                beams += runner.beam.sources().length;
                pull += runner.beam.pull();
            } else {
                against.add(runner);
                otherBeams += runner.beam.sources().length;
                otherPull += runner.beam.pull();
            }
        }
        BeamStrength ours = new BeamStrength(beams, pull), theirs = new BeamStrength(otherBeams, otherPull);
        if (!against.isEmpty() && theirs.beats(ours)) {
            // The side against the strongest beam is the stronger side: it stops the other.
            List<Runner> swap = with;
            with = against;
            against = swap;
            BeamStrength held = ours;
            ours = theirs;
            theirs = held;
            strongest = with.getFirst();
            for (Runner runner : with) {
                if (BeamStrength.of(runner.beam).beats(BeamStrength.of(strongest.beam))) strongest = runner;
            }
        }
        if (against.isEmpty() || !ours.beats(theirs)) {
            return new Made(Kind.CLASH, group, along, point, radius, neck, null);
        }
        boolean headOn = false;
        for (Runner a : with) {
            for (Runner b : against) headOn |= a.beam.aim().dot(b.beam.aim()) < -HEAD_ON_COS;
        }
        List<Double> cut = new ArrayList<>();
        for (Runner runner : against) cut.add(along.get(group.indexOf(runner)));
        return new Made(headOn ? Kind.OVERPOWERED : Kind.STOPPED, against, cut, point, radius, neck, strongest);
    }
}
