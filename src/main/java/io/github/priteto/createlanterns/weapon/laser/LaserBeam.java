package io.github.priteto.createlanterns.weapon.laser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The laser's rules: how wide a beam is and how it tapers from its neck, what power does to its width, damage,
 * blast and sound, the colours it is drawn in, whether it touches a hitbox, and the finite boxes a standing beam
 * is split into.
 *
 * @see LaserReach
 */
public final class LaserBeam {

    /** A beam's half width at plain power. */
    public static final double HALF_WIDTH = 0.375;

    /** Extra half width for each unit of power above one, as a share of {@link #HALF_WIDTH}. */
    public static final double WIDER = 1.5;

    /** Half width of a rifle beam's neck at the muzzle, across its side axis. */
    public static final double NECK_WIDE = 0.3;

    /** Half height of a rifle beam's neck at the muzzle. */
    public static final double NECK_TALL = 0.1875;

    /** The shortest length a taper spans, so even a hair-thin beam still opens over a visible length. */
    public static final double TAPER_SHORTEST = 2.5;

    /** Half width a beam gains per block along its taper. */
    public static final double TAPER_SLOPE = 0.3;

    /** How long each box of a standing beam is, in blocks, so the line is many finite boxes rather than one unbounded one. */
    public static final double BOX_LENGTH = 32.0;

    /** The slowest the tail draws in, in blocks a tick. */
    public static final double TAIL_SPEED = 3.0;

    /** How many ticks the tail takes to draw in over the seen length, unless that is slower than {@link #TAIL_SPEED}. */
    public static final double TAIL_TICKS = 30.0;

    /** The shortest length the tail's end blurs over. */
    public static final double TAIL_SOFT = 1.0;

    public static final int TAPER_STEPS = 10;

    /** The beam colour, a bright cyan. */
    public static final int COLOUR = 0x47FFFA;

    /** The lighter colour {@link #shaded} blends from. */
    public static final int LIT_COLOUR = 0x95FFFB;

    /** The darker colour faces turned downward blend toward. */
    public static final int SHADED_COLOUR = 0x37B98B;

    /** A pale blue-white core colour. */
    public static final int CORE_COLOUR = 0xD6FBFF;

    /** The near-white colour {@link #heated} blends toward. */
    public static final int HOT_COLOUR = 0xF4FFFF;

    private LaserBeam() {
    }

    /**
     * One rifle's most recent beam.
     *
     * @param rifle     the rifle's id
     * @param muzzle    where the shot left the barrel
     * @param aim       the firing direction, unit length
     * @param reach     how far the beam carries
     * @param lands     whether it was stopped by something
     * @param endless   whether it ran out of traceable ground rather than being stopped
     * @param power     the power it was fired at
     * @param age       how old it is
     * @param halfWidth its body's half width
     * @param neck      its neck's half width
     */
    public record Last(long rifle, Vec3 muzzle, Vec3 aim, double reach, boolean lands, boolean endless,
                       float power, float age, double halfWidth, double neck) {

        /** A beam with the half width its power gives and no neck. */
        public Last(long rifle, Vec3 muzzle, Vec3 aim, double reach, boolean lands, boolean endless,
                    float power, float age) {
            this(rifle, muzzle, aim, reach, lands, endless, power, age, LaserBeam.halfWidth(power), 0.0);
        }
    }

    /**
     * The envelope a beam holds along its line: the neck it starts from, the half width it widens to, and the
     * length of the taper between them.
     *
     * @param neckWide    the neck's half width across its side axis
     * @param neckTall    the neck's half height
     * @param halfWidth   the body's half width
     * @param taper       how far out the beam takes to reach its body
     */
    public record Shape(double neckWide, double neckTall, double halfWidth, double taper) {

        /** The shape a rifle's beam holds: the standard neck widening to {@code halfWidth}. */
        public static Shape rifle(double halfWidth) {
            // The taper is measured from the neck's height, the narrower of the two neck axes.
            return new Shape(NECK_WIDE, NECK_TALL, halfWidth, LaserBeam.taper(halfWidth));
        }

        /** A shape whose neck is {@code neck} on both axes, never wider than the body. */
        public static Shape combined(double neck, double halfWidth) {
            // A neck at or above the body width leaves tapers() false, so hits tests the whole
            // line at body width.
            double narrow = Math.min(neck, halfWidth);
            return new Shape(narrow, narrow, halfWidth, LaserBeam.taper(narrow, halfWidth));
        }

        /** How wide it is at {@code along} blocks in, eased from its neck out to its full body. */
        public double wideAt(double along) {
            return LaserBeam.widen(neckWide, halfWidth, along, taper);
        }

        /** How tall it is at {@code along} blocks in, eased from its neck out to its full body. */
        public double tallAt(double along) {
            return LaserBeam.widen(neckTall, halfWidth, along, taper);
        }

        /** Whether the body is wider than the narrower side of the neck. */
        public boolean tapers() {
            return halfWidth > Math.min(neckWide, neckTall);
        }
    }

    /** The rifle's power, never less than one; a power that is not finite counts as one. */
    static float strength(float power) {
        // NaN and infinite powers fall to one, as does anything below one, so every power-derived
        // value below starts at plain power. For example, 0.5 gives 1 and 2.5 gives 2.5.
        return Float.isFinite(power) ? Math.max(1F, power) : 1F;
    }

    /**
     * The speed a beam's tail draws in at, in blocks a tick: the {@code seen} length over {@link #TAIL_TICKS}, but
     * never slower than {@link #TAIL_SPEED}.
     */
    public static double tailSpeed(double seen) {
        // For example, seen 60 gives 60 / 30 = 2, which is under the floor, so the speed is 3.
        // Seen 150 gives 5. A non-finite seen length falls back to the floor.
        return Double.isFinite(seen) ? Math.max(TAIL_SPEED, seen / TAIL_TICKS) : TAIL_SPEED;
    }

    /** How far the tail's end blurs over: the beam's half width, but at least {@link #TAIL_SOFT}. */
    public static double tailLength(double halfWidth) {
        return Double.isFinite(halfWidth) ? Math.max(TAIL_SOFT, halfWidth) : TAIL_SOFT;
    }

    /**
     * How solid the beam is at {@code along} blocks in: zero up to its tail, a smooth climb over {@code length} past
     * it, and one from then on. Without a tail the beam is whole.
     */
    public static double soft(double along, double tail, double length) {
        // The negated test also catches a NaN tail, which counts as no tail.
        if (!(tail > 0D)) {
            return 1D;
        }
        double share = Math.clamp((along - tail) / Math.max(TAIL_SOFT, Double.isFinite(length) ? length : TAIL_SOFT), 0D, 1D);
        // This is the smoothstep 3s² − 2s³. It gives 0.5 at share 0.5 and is flat at both ends, so
        // the tail's edge has no hard step.
        return share * share * (3D - 2D * share);
    }

    /** The pitch the rifle's wind-down sound plays at, lower the deeper the overcharge. */
    public static float windDownPitch(float power) {
        // Overcharge runs from 0 to 1, so the pitch goes from 0.9 at power one down to 0.6 at
        // power four and above.
        return 0.9F - 0.3F * overcharge(strength(power));
    }

    /** How loud the rifle's wind-down sound plays, louder with power up to four. */
    public static float windDownVolume(float power) {
        // This gives 2.0 at power one and 3.2 at power four, and no louder past that.
        return 1.6F + 0.4F * Math.min(strength(power), 4F);
    }

    /** The factor power grows a blast by, half again for each unit above one. */
    public static float grow(float power) {
        // For example, power 3 gives 2.0.
        return 1F + 0.5F * (strength(power) - 1F);
    }

    /** The beam's half width at the given power. */
    public static double halfWidth(float power) {
        // Power 1 gives 0.375, power 2 gives 0.375 × 2.5 = 0.9375, and power 3 gives 1.5.
        return HALF_WIDTH * (1F + WIDER * (strength(power) - 1F));
    }

    /** The power a beam's half width says it was fired at: the inverse of {@link #halfWidth}, never below one. */
    public static float chargeOf(double halfWidth) {
        // For example, 0.9375 gives 1 + (2.5 − 1) / 1.5 = 2. Widths under HALF_WIDTH clamp to one,
        // so the round trip with halfWidth only holds for power of one and above.
        return Double.isFinite(halfWidth) ? (float) Math.max(1D, 1D + (halfWidth / HALF_WIDTH - 1D) / WIDER) : 1F;
    }

    /** The damage a hit deals: the rifle's plain damage times the square of the power. */
    public static float harm(float hitDamage, float power) {
        float strength = strength(power);
        // Power 2 deals four times the plain damage.
        return hitDamage * strength * strength;
    }

    /** How long the taper from the standard neck height out to {@code halfWidth} runs. */
    public static double taper(double halfWidth) {
        return taper(NECK_TALL, halfWidth);
    }

    /** As {@link #taper(double)}, the stretch read from the given neck. */
    public static double taper(double neck, double halfWidth) {
        // From the standard neck to half width 1.5 the taper is (1.5 − 0.1875) / 0.3 = 4.375. The
        // plain 0.375 gives 0.625, which is raised to 2.5. A neck wider than the body comes out
        // negative and is also raised to 2.5.
        return Math.max(TAPER_SHORTEST, (halfWidth - neck) / TAPER_SLOPE);
    }

    /** How wide the line is {@code along} blocks from its neck, eased from one width to the other over the taper. */
    public static double widen(double neck, double halfWidth, double along, double taper) {
        // The start never exceeds the body, so a neck wider than the body never makes the beam
        // narrow along its length.
        double start = Math.min(halfWidth, neck);
        // A zero or negative taper means full width at once, with no division by zero.
        double share = taper > 0D ? Math.clamp(along / taper, 0D, 1D) : 1D;
        return start + (halfWidth - start) * share * share * (3D - 2D * share);
    }

    /** How wide a rifle's beam is {@code along} blocks out. */
    public static double wideAt(double halfWidth, double along) {
        return widen(NECK_WIDE, halfWidth, along, taper(halfWidth));
    }

    /** How tall a rifle's beam is {@code along} blocks out. */
    public static double tallAt(double halfWidth, double along) {
        return widen(NECK_TALL, halfWidth, along, taper(halfWidth));
    }

    /** A blast radius grown by power. */
    public static double blastRadius(double base, float power) {
        return Math.max(0D, base) * grow(power);
    }

    /** How far a charge runs past one, as a share of the three units above it. */
    public static float overcharge(float charged) {
        // For example, charged 2.5 gives 0.5. Anything from four up gives 1.
        return Math.clamp(charged - 1F, 0F, 3F) / 3F;
    }

    /** {@code rgb} blended toward {@link #HOT_COLOUR} by {@code over}. */
    public static int heated(int rgb, float over) {
        return toward(rgb, HOT_COLOUR, over);
    }

    /** The beam colour for a face turned by {@code up}: toward {@link #COLOUR} facing up, {@link #SHADED_COLOUR} facing down. */
    public static int shaded(float up) {
        // The clamp keeps the absolute value a usable share. At lift zero the result is LIT_COLOUR
        // itself.
        float lift = Math.clamp(up, -1F, 1F);
        return toward(LIT_COLOUR, lift >= 0F ? COLOUR : SHADED_COLOUR, Math.abs(lift));
    }

    /** {@code rgb} pushed {@code share} of the way to {@code to}, linear in each channel and clamped to the ends. */
    public static int toward(int rgb, int to, float share) {
        float part = Math.clamp(share, 0F, 1F);
        int red = Math.round(channel(rgb, 16) * (1F - part) + channel(to, 16) * part);
        int green = Math.round(channel(rgb, 8) * (1F - part) + channel(to, 8) * part);
        int blue = Math.round(channel(rgb, 0) * (1F - part) + channel(to, 0) * part);
        // Both ends lie within 0–255 and the share is clamped, so each channel stays in a byte.
        // The result carries no alpha bits.
        return red << 16 | green << 8 | blue;
    }

    private static int channel(int rgb, int shift) {
        // The shift binds tighter than the mask, so this takes the byte at that shift.
        return rgb >> shift & 0xFF;
    }

    /**
     * Whether the line from {@code from} along {@code aim} for {@code length} blocks, in a rifle's shape at
     * {@code halfWidth}, touches {@code body}.
     */
    public static boolean hits(Vec3 from, Vec3 aim, Vec3 up, double length, double halfWidth, AABB body) {
        return hits(from, aim, up, length, Shape.rifle(halfWidth), body);
    }

    /**
     * As {@link #hits(Vec3, Vec3, Vec3, double, double, AABB)}, but against the given shape: the taper is tested
     * in {@link #TAPER_STEPS} pieces, each at the width of its far end, and the rest of the line as one piece at
     * the body's width.
     */
    public static boolean hits(Vec3 from, Vec3 aim, Vec3 up, double length, Shape shape, AABB body) {
        // A zero or negative length touches nothing.
        if (length <= 0D) {
            return false;
        }
        double nearest = Double.POSITIVE_INFINITY;
        double farthest = Double.NEGATIVE_INFINITY;
        // Each of the box's eight corners is projected onto the aim. The smallest and largest
        // projections bound the box along the beam, which gives a cheap rejection before the finer
        // tests.
        for (int corner = 0; corner < 8; corner++) {
            double along = ((corner & 1) == 0 ? body.minX : body.maxX) * aim.x
                    + ((corner & 2) == 0 ? body.minY : body.maxY) * aim.y
                    + ((corner & 4) == 0 ? body.minZ : body.maxZ) * aim.z
                    - from.dot(aim);
            nearest = Math.min(nearest, along);
            farthest = Math.max(farthest, along);
        }
        // The box lies wholly past the beam's end or wholly behind the muzzle.
        if (nearest > length || farthest < 0D) {
            return false;
        }
        // When up is parallel to the aim the cross product collapses. The side axis then falls
        // back to world up, or to world X for a near-vertical aim.
        Vec3 side = aim.cross(up);
        if (side.lengthSqr() < 1.0e-8) {
            side = aim.cross(Math.abs(aim.y) < 0.9 ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D));
        }
        side = side.normalize();
        // Top is perpendicular to both side and aim, so the neck's wide and tall axes each get
        // their own direction.
        Vec3 top = side.cross(aim).normalize();

        double start = 0D;
        double halfWidth = shape.halfWidth();
        // Each taper piece ends at taper × step / TAPER_STEPS, capped at the length. For example,
        // a taper of 4.375 in 10 steps gives pieces 0.4375 long. Width only grows along the taper,
        // so the far end's width is each piece's widest and the test leans toward a hit.
        if (shape.tapers()) {
            double end;
            for (int step = 1; step <= TAPER_STEPS && start < length; step++, start = end) {
                end = Math.min(length, shape.taper() * step / TAPER_STEPS);
                // Pieces that the box's extent along the beam cannot overlap are skipped.
                if (nearest <= end && farthest >= start
                        && crosses(from, aim, start, end, side, shape.wideAt(end), top, shape.tallAt(end), body)) {
                    return true;
                }
            }
        }
        // Start is now the taper's end, or zero when the shape does not taper. In that case the
        // whole line is one piece at the body's width.
        return start < length && farthest >= start
                && crosses(from, aim, start, length, side, halfWidth, top, halfWidth, body);
    }

    /** Whether the stretch from {@code start} to {@code end}, widened across both axes, touches {@code body}. */
    private static boolean crosses(Vec3 from, Vec3 aim, double start, double end, Vec3 side, double wide,
                                   Vec3 top, double tall, AABB body) {
        // The body is grown by the beam's rectangular cross-section projected onto each world
        // axis. Testing the centre line against the grown box then stands in for the thick beam,
        // which over-covers when the beam is not axis-aligned.
        AABB reached = body.inflate(Math.abs(side.x) * wide + Math.abs(top.x) * tall,
                Math.abs(side.y) * wide + Math.abs(top.y) * tall,
                Math.abs(side.z) * wide + Math.abs(top.z) * tall);
        Vec3 first = from.add(aim.scale(start));
        // A piece that starts inside the grown box counts as a hit through contains alone.
        return reached.contains(first) || reached.clip(first, from.add(aim.scale(end))).isPresent();
    }

    /** The point of the beam's span nearest to {@code point}. */
    public static Vec3 nearest(Vec3 from, Vec3 aim, double length, Vec3 point) {
        // The projection is clamped to the span, and a negative length counts as zero, which gives
        // the muzzle.
        return from.add(aim.scale(Math.clamp(point.subtract(from).dot(aim), 0D, Math.max(0D, length))));
    }

    /**
     * The finite boxes a standing beam resolves into: the span from {@code start} to {@code end} along the
     * line carved into {@link #BOX_LENGTH}-block slices, each padded by the beam's {@code halfWidth}. An end at
     * or behind the start yields a single box.
     */
    public static List<AABB> boxes(Vec3 from, Vec3 aim, double start, double end, double halfWidth) {
        // A negative or NaN start is clamped to the muzzle.
        double first = start > 0D ? start : 0D;
        // An end before the start gives a zero-length span, which still yields one padded box.
        double last = end > first ? end : first;
        List<AABB> boxes = new ArrayList<>();
        double at = first;
        while (true) {
            // For example, a span from 0 to 70 gives the slices 0–32, 32–64 and 64–70.
            double to = Math.min(last, at + BOX_LENGTH);
            boxes.add(new AABB(from.add(aim.scale(at)), from.add(aim.scale(to))).inflate(halfWidth));
            if (to >= last) {
                return boxes;
            }
            at += BOX_LENGTH;
        }
    }

    /** A stretch along the beam between a near and a far end. */
    public record Span(double start, double end) {

        /** Whether the stretch is empty. */
        public boolean empty() {
            // Equal ends are not empty; that is a single point.
            return end < start;
        }
    }

    /**
     * The beam's span where it lies within {@code reach} of {@code point}, clipped to the beam's length. Empty (an
     * end before its start) when the line runs nowhere near the point.
     */
    public static Span within(Vec3 from, Vec3 aim, double length, Vec3 point, double reach) {
        Vec3 to = point.subtract(from);
        double along = to.dot(aim);
        // Room is reach² minus the point's squared distance from the line. For example, a point 3
        // off the line with reach 5 gives room 16 and spread 4, so the span is along ± 4.
        double room = reach * reach - (to.lengthSqr() - along * along);
        // Negative or NaN room means the line never comes within reach.
        if (!(room >= 0D)) {
            return new Span(0D, -1D);
        }
        double spread = Math.sqrt(room);
        // Clipping can also leave end before start when the window lies wholly behind the muzzle
        // or past the end. For example, along −10 and spread 4 gives 0 to −6, which reads as
        // empty.
        return new Span(Math.max(0D, along - spread), Math.min(Math.max(0D, length), along + spread));
    }
}
