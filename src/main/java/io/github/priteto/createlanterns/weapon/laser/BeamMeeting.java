/*
 * Decides whether two beams meet and merges a group of beams into one combined beam. `near` finds
 * the closest approach of two beam segments, with a separate head-on path that splits the meeting
 * point by pull, and `touch` adds a line-of-sight check through a Tracer. `clashes` rejects groups
 * whose pushes cancel or point back, and `combine` sums pull, harm and heat, picks an aim, traces
 * the reach and builds a CombinedBeam. Beam identity rests on sorted, distinct source ids:
 * `sources` merges them, `family` and `pair` hash them regardless of order, and `shareSource`
 * depends on that ordering.
 */
package io.github.priteto.createlanterns.weapon.laser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BeamMeeting {

    /**
     * Start value for the `family` and `pair` hashes.
     */
    private static final long SEED = 0x9E3779B97F4A7C15L;

    /**
     * Tolerance for checking that aim and steer vectors have unit length.
     */
    private static final double UNIT = 1.0E-6;

    /**
     * Denominators below this treat two directions as parallel.
     */
    private static final double FLAT = 1.0E-9;

    private BeamMeeting() {}

    /**
     * Who made a beam and what colour and range it carries through merges. Bearer 0 means no
     * bearer.
     */
    public record Maker(long bearer, boolean joined, @Nullable Vec3 steer,
            List<BeamLights.Pick> picks, double range) {

        public Maker {
            // Null picks become an empty list, and the list is copied unmodifiable so later
            // changes by the caller don't reach the beam.
            picks = picks == null ? List.of() : List.copyOf(picks);
        }

        public static Maker rifle(float pull) {
            // Rifle makers have no bearer, steer or range limit, and a single laser pick weighted
            // by the beam's pull.
            return new Maker(0, false, null,
                    List.of(new BeamLights.Pick(BeamLights.LASER, pull)),
                    Double.POSITIVE_INFINITY);
        }

        public static Maker shoulder(long bearer, boolean joined, @Nullable Vec3 steer,
                int light, double range) {
            return new Maker(bearer, joined, steer,
                    List.of(new BeamLights.Pick(light, 1)), range);
        }

        public BeamLights.Shade shade() {
            return BeamLights.blend(this.picks);
        }

        @Nullable
        public Vec3 steer() {
            return this.steer;
        }
    }

    /**
     * A single or re-emitted beam. Its aim must be unit length (checked by `sound`), push is the
     * directional force used when combining, and sources must be strictly ascending ids.
     */
    public record Beam(long id, long[] sources, Vec3 from, Vec3 aim, Vec3 push,
            double length, LaserBeam.Shape shape, boolean rifle, float pull,
            float harm, float heat, double blast, double start, Maker maker) {

        public static Beam rifle(long id, Vec3 from, Vec3 aim, double length, float power,
                float hitDamage, float meltSpeed, double blastBase) {
            // Width, harm and blast all derive from the pull. Heat is 1.25 × pull × meltSpeed, so
            // pull 2 and meltSpeed 0.5 give 2.5.
            float pull = LaserBeam.strength(power);
            return new Beam(id, new long[] {id}, from, aim, aim.scale(pull), length,
                    LaserBeam.Shape.rifle(LaserBeam.halfWidth(pull)), true, pull,
                    LaserBeam.harm(hitDamage, pull), 1.25f * pull * meltSpeed,
                    LaserBeam.blastRadius(blastBase, pull), 0, Maker.rifle(pull));
        }

        public static Beam shoulder(long id, long bearer, Vec3 from, Vec3 aim, double length,
                LaserBeam.Shape shape, float harm, float heat, double blastBase, double range,
                boolean joined, @Nullable Vec3 steer, int light) {
            // Shoulder beams have pull 1, so their push is just the aim.
            return new Beam(id, new long[] {id}, from, aim, aim, length, shape,
                    true, 1, harm, heat, blastBase, 0,
                    Maker.shoulder(bearer, joined, steer, light, range));
        }

        public Vec3 at(double reach) {
            return this.from.add(this.aim.scale(reach));
        }

        public double wideAt(double reach) {
            return this.shape.wideAt(reach);
        }

        public double halfWidth() {
            return this.shape.halfWidth();
        }

        /**
         * Projects the point onto the aim line and clamps it to the segment. The dot product gives
         * a distance only because aim is unit length.
         */
        public double nearest(Vec3 point) {
            return clamp((point.x - this.from.x) * this.aim.x
                            + (point.y - this.from.y) * this.aim.y
                            + (point.z - this.from.z) * this.aim.z,
                    0, this.length);
        }

        public long family() {
            return BeamMeeting.family(this.sources);
        }

        /**
         * Every field must be usable before meeting maths runs. Strictly ascending sources also
         * rule out empty arrays and duplicates.
         */
        public boolean sound() {
            return this.maker != null && sorted(this.sources)
                    && finite(this.from) && finite(this.aim) && finite(this.push)
                    && Math.abs(this.aim.length() - 1) <= UNIT
                    && this.length > 0 && Double.isFinite(this.length)
                    && this.shape != null
                    && Double.isFinite(this.shape.neckWide() + this.shape.neckTall()
                    + this.shape.halfWidth() + this.shape.taper())
                    && this.pull > 0 && Float.isFinite(this.pull)
                    && Float.isFinite(this.harm) && Float.isFinite(this.heat)
                    && Double.isFinite(this.blast) && Double.isFinite(this.start);
        }
    }

    /**
     * Distances along each beam to their closest points, and the midpoint between those points.
     */
    public record Touch(double along, double otherAlong, Vec3 point) {}

    /**
     * A merged beam. A `feeds` value of −1 means it runs uncut to its hit, and `ended` sets a
     * value of 0 or more to mark it cut short at `length`.
     */
    public record CombinedBeam(long family, long[] sources, Vec3 from, Vec3 aim, Vec3 push,
            float pull, LaserBeam.Shape shape, float harm, float heat, double blast,
            double start, LaserReach.Hit hit, double length, int feeds, Maker maker) {

        public double halfWidth() {
            return this.shape.halfWidth();
        }

        public double neck() {
            return this.shape.neckWide();
        }

        public boolean cut() {
            return this.feeds >= 0;
        }

        public boolean lands() {
            return !cut() && this.hit.blocked();
        }

        public boolean endless() {
            return !cut() && this.hit.endless();
        }

        public Vec3 end() {
            return this.from.add(this.aim.scale(this.length));
        }

        /**
         * Turns the combined beam back into a Beam so it can meet others. Its id is the family
         * hash, its length comes from the hit reach rather than any cut length, and it is not a
         * rifle beam.
         */
        public Beam beam() {
            return new Beam(this.family, this.sources, this.from, this.aim, this.push,
                    reach(this.hit), this.shape, false, this.pull, this.harm, this.heat,
                    this.blast, this.start, this.maker);
        }

        public BeamLights.Shade shade() {
            return this.maker.shade();
        }

        CombinedBeam ended(double length, int feeds) {
            return new CombinedBeam(this.family, this.sources, this.from, this.aim,
                    this.push, this.pull, this.shape, this.harm, this.heat, this.blast,
                    this.start, this.hit, length, feeds, this.maker);
        }
    }

    @Nullable
    public static Touch touch(Beam upper, Beam other, double otherLength,
            boolean solid, BeamMeetings.Tracer clear) {
        // Geometry first, then the tracer checks the straight path between the two meeting points.
        Touch meeting = near(upper, other, otherLength, solid);
        return meeting == null || !clear.clear(upper.at(meeting.along),
                other.at(meeting.otherAlong)) ? null : meeting;
    }

    /**
     * Finds where two beams come close enough to meet, ignoring whether anything stands between
     * the two points. Head-on beams meet at a point split by their pulls.
     */
    @Nullable
    public static Touch near(Beam upper, Beam other, double otherLength, boolean solid) {
        // Beams sharing a source are rejected, so a combination never meets one of its own
        // members.
        if (!upper.sound() || !other.sound() || otherLength < 0 || !Double.isFinite(otherLength)
                || shareSource(upper.sources(), other.sources())) return null;

        boolean partners = partners(upper, other);
        // Beams from one bearer meet only when both are joined.
        if (!partners && upper.maker().bearer() != 0
                && upper.maker().bearer() == other.maker().bearer()) return null;

        double facing = upper.aim().dot(other.aim());
        // Nearly parallel beams running the same way don't meet unless they are partners. Solid
        // meetings use their own threshold.
        if (!partners && facing
                > (solid ? BeamMeetings.SAME_WAY_HELD_COS : BeamMeetings.SAME_WAY_COS)) return null;

        // Extra slack added to the summed beam widths.
        double forgive = solid ? 0.25 : 0.05;

        double along, otherAlong;
        // Head-on case: other's segment is projected onto upper's axis, from its start (`near`)
        // back to its end (`far`), and clipped to upper's length.
        if (facing < -BeamMeetings.HEAD_ON_COS) {
            double near = other.from().subtract(upper.from()).dot(upper.aim());
            double far = near + otherLength * facing;
            double lower = Math.max(0, Math.min(near, far));
            double upprer = Math.min(upper.length(), Math.max(near, far));
            if (lower > upprer) return null;
            // The overlap is split by pull, so the stronger beam pushes farther: overlap 0 to 10
            // with pulls 3 and 1 gives along = 10 × 3/4 = 7.5.
            along = lower + (upprer - lower) * upper.pull() / (upper.pull() + other.pull());
            otherAlong = onto(other, otherLength, upper.at(along));
            // If the beams are offset sideways too far at that split point, retry at the point on
            // upper closest to other's line, clamped to the overlap.
            if (upper.at(along).distanceTo(other.at(otherAlong))
                    > upper.wideAt(along) + other.wideAt(otherAlong) + forgive) {
                Vec3 apart = upper.from().subtract(other.from());
                Vec3 across = apart.subtract(other.aim().scale(apart.dot(other.aim())));
                Vec3 turn = upper.aim().subtract(other.aim().scale(facing));
                double under = turn.dot(turn);
                // Exactly opposite beams leave `turn` at zero, so the split point is kept.
                if (under >= FLAT) {
                    along = clamp(-across.dot(turn) / under, lower, upprer);
                    otherAlong = onto(other, otherLength, upper.at(along));
                }
            }
        } else {
            // General case: closest points between the two lines, with along clamped to upper's
            // segment.
            Vec3 apart = upper.from().subtract(other.from());
            double aimSelf = upper.aim().dot(apart);
            double aimOther = other.aim().dot(apart);
            double denom = 1 - facing * facing;
            // Parallel lines have no unique closest pair, so upper's start is used.
            along = denom < FLAT ? 0 : clamp((facing * aimOther - aimSelf) / denom, 0, upper.length());
            otherAlong = facing * along + aimOther;
            // When other's closest point falls off its segment, it is pinned to the end and
            // upper's point is re-projected from there.
            if (otherAlong < 0) {
                otherAlong = 0;
                along = clamp(-aimSelf, 0, upper.length());
            } else if (otherAlong > otherLength) {
                otherAlong = otherLength;
                along = clamp(facing * otherLength - aimSelf, 0, upper.length());
            }
        }

        Vec3 a = upper.at(along);
        Vec3 b = other.at(otherAlong);
        // The negated test rejects a NaN distance as well as a gap wider than the two widths plus
        // slack.
        if (!(a.distanceTo(b) <= upper.wideAt(along) + other.wideAt(otherAlong) + forgive)) return null;
        return new Touch(along, otherAlong, a.add(b).scale(0.5));
    }

    /**
     * Only beams with a nonzero bearer can be partners, and makers built by `made` have bearer 0,
     * so combined beams never are.
     */
    public static boolean partners(Beam upper, Beam other) {
        long bearer = upper.maker().bearer();
        return bearer != 0 && bearer == other.maker().bearer()
                && upper.maker().joined() && other.maker().joined();
    }

    /** The shared steering direction, or null unless every beam is steered the same way. */
    @Nullable
    public static Vec3 steer(List<Beam> beams) {
        // Steers must match within a squared distance of 1e-12. One missing or non-finite steer
        // cancels the result, and an empty list gives null.
        Vec3 steered = null;
        for (Beam beam : beams) {
            Vec3 direction = beam.maker().steer();
            if (direction == null || !finite(direction)
                    || (steered != null && direction.distanceToSqr(steered) > 1.0E-12)) return null;
            if (steered == null) steered = direction;
        }
        return steered == null || Math.abs(steered.length() - 1) > UNIT ? null : steered;
    }

    /**
     * True means the group cannot combine. This covers an empty group, a head-on pair, a total
     * push shorter than ratio × total pull, or any member pointing back against the summed push.
     * For example, two unit beams at right angles give push ≈ 1.414 against pull 2, which clashes
     * when the ratio is 0.8 (needs 1.6).
     */
    public static boolean clashes(List<Beam> group, double ratio) {
        if (group.isEmpty()) return true;
        if (group.size() == 2 && group.get(0).aim().dot(group.get(1).aim())
                < -BeamMeetings.HEAD_ON_COS) return true;

        Vec3 push = Vec3.ZERO;
        float pull = 0;
        for (Beam beam : group) {
            push = push.add(beam.push());
            pull += beam.pull();
        }
        double magnitude = push.length();
        // The negated test also treats a NaN push length as a clash.
        if (!(magnitude >= ratio * pull) || magnitude == 0) return true;

        Vec3 aim = push.scale(1 / magnitude);
        for (Beam beam : group) {
            if (aim.dot(beam.aim()) < -BeamMeetings.BACK_UP_COS) return true;
        }
        return false;
    }

    @Nullable
    public static CombinedBeam combine(List<Beam> group, Vec3 from, double base,
            double start, double bloom, BeamMeetings.Limits limits,
            BeamMeetings.Tracer clear) {
        if (clashes(group, bloom)) return null;
        Vec3 push = Vec3.ZERO;
        float pull = 0, harm = 0, heat = 0;
        double widest = 0, sum = 0, blast = 0;
        for (Beam beam : group) {
            push = push.add(beam.push());
            pull += beam.pull();
            harm += beam.harm();
            heat += beam.heat();
            widest = Math.max(widest, beam.halfWidth());
            sum += beam.halfWidth();
            blast = Math.max(blast, beam.blast());
        }
        Vec3 steer = steer(group);
        // A shared steer overrides the push direction, and push is rebuilt along it with the full
        // pull.
        Vec3 aim = steer != null ? steer : push.scale(1 / push.length());
        if (steer != null) push = steer.scale(pull);

        // Member widths add up to the limit but never shrink below the widest member: 0.3 and 0.4
        // with cap 0.5 give 0.5, and with cap 0.2 give 0.4.
        double half = Math.max(widest, Math.min(sum, limits.widest()));
        // Blast grows with total pull up to its cap, but never below the largest member blast.
        double blastMax = Math.max(blast, Math.min(
                LaserBeam.blastRadius(limits.blastBase(), pull), limits.blastCap()));
        long[] sources = sources(group);
        Maker maker = made(group);
        // The trace runs as far as the merged maker's longest member range.
        LaserReach.Hit hit = clear.trace(from, aim, maker.range());
        return new CombinedBeam(family(sources), sources, from, aim, push, pull,
                LaserBeam.Shape.combined(Math.min(base, half), half),
                harm, heat, blastMax, start, hit, reach(hit), -1, maker);
    }

    /**
     * Concatenates every member's colour picks and keeps the longest range. A range of 0, as from
     * an empty group, becomes unlimited.
     */
    public static Maker made(List<Beam> group) {
        List<BeamLights.Pick> picks = new ArrayList<>();
        double range = 0;
        for (Beam beam : group) {
            picks.addAll(beam.maker().picks());
            range = Math.max(range, beam.maker().range());
        }
        return new Maker(0, false, null, picks,
                range > 0 ? range : Double.POSITIVE_INFINITY);
    }

    /**
     * Merges member sources into one sorted, distinct array, which `sound` and `shareSource`
     * require.
     */
    public static long[] sources(List<Beam> beams) {
        return beams.stream().flatMapToLong(b -> LongStream.of(b.sources()))
                .sorted().distinct().toArray();
    }

    public static long family(long... sources) {
        long hash = SEED;
        // Sorting and deduplicating first make the hash independent of order and repeats. A result
        // of 0 is remapped, so this never returns 0.
        for (long source : LongStream.of(sources).sorted().distinct().toArray()) {
            hash = mix(hash ^ mix(source));
        }
        return hash == 0 ? 1 : hash;
    }

    /**
     * Taking min then max makes pair(a, b) equal pair(b, a). Like `family`, it never returns 0.
     */
    public static long pair(long a, long b) {
        long hash = mix(SEED ^ mix(Math.min(a, b)));
        hash = mix(hash ^ mix(Math.max(a, b)));
        return hash == 0 ? 1 : hash;
    }

    /** Both arrays must be sorted ascending. */
    public static boolean shareSource(long[] a, long[] b) {
        int i = 0, j = 0;
        // A merge-style walk over both sorted arrays in linear time, always advancing past the
        // smaller value.
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) return true;
            if (a[i] < b[j]) i++;
            else j++;
        }
        return false;
    }

    /**
     * Scrambles the bits of a value with xor-shifts and multiplications, for use in the hashes
     * above.
     */
    static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    private static double onto(Beam beam, double length, Vec3 point) {
        return clamp(point.subtract(beam.from()).dot(beam.aim()), 0, length);
    }

    private static double reach(LaserReach.Hit hit) {
        // A non-finite reach, as for an endless trace, gives length 0, and negative reaches clamp
        // to 0.
        return Double.isFinite(hit.reach()) ? Math.max(0, hit.reach()) : 0;
    }

    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Null, empty, unsorted or duplicate-bearing arrays all fail.
     */
    private static boolean sorted(@Nullable long[] ids) {
        if (ids == null || ids.length == 0) return false;
        for (int at = 1; at < ids.length; at++) if (ids[at - 1] >= ids[at]) return false;
        return true;
    }
}
