package io.github.priteto.createlanterns.client.render;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Screen-space geometry for beams that start at a shoulder anchor in front of
 * the eye and run out to a point in the world.
 *
 * <p>Everything is judged along a {@link Lens}: the eye, which way it looks,
 * how wide the view opens. Nothing here touches the game's renderer.
 */
public final class ShoulderView {

    /** Sideways offset of the anchor, as a share of the screen's half width. */
    public static final double ACROSS = 0.98;
    /** Upward offset of the anchor, as a share of the screen's half height. */
    public static final double ABOVE = 1.55;
    /** Depth of the anchor at the usual field of view. */
    public static final double DEPTH = 1.5;
    /** Beams shorter than this are not made. */
    public static final double SHORTEST = 0.05;

    /** The widest a beam may start, as a share of the anchor's depth times the lens height. */
    public static final double WIDEST = 0.36;
    /** The widest the far end of a beam may be, as a share of its depth times the lens height. */
    public static final double TIP = 0.01;

    /** The widest a light spot may be, as a share of its depth times the lens height. */
    public static final double SPOT = 0.1;

    /** Room kept off the end of a reach in {@link #kept}. */
    public static final double CLEAR = 0.1;

    /** The usual field of view as the tangent of half of it: 70 degrees. */
    public static final double USUAL_TALL = Math.tan(Math.toRadians(35));

    /** Points closer to the eye than this are treated as behind it. */
    public static final double NEAR = 0.05;

    /** How close to the middle of the screen a point counts for {@link #widestInMiddle}. */
    public static final double CLEARANCE = 0.1;

    /** The least share of a reach {@link #kept} leaves, before dividing by the reach. */
    public static final double CLOSEST = 0.1;

    /** Samples taken along a beam. */
    private static final int SAMPLES = 512;

    private ShoulderView() {}

    /**
     * An eye and the directions it looks along, with the tangents of half the
     * view's width and height.
     */
    public record Lens(Vec3 eye, Vec3 forward, Vec3 up, Vec3 right, double wide, double tall) {

        /** A world point in view space: right, up, forward. */
        public Vec3 view(Vec3 world) {
            // The components are distances only when forward, up and right are unit length and at
            // right angles to each other.
            Vec3 eye = world.subtract(this.eye);
            return new Vec3(eye.dot(right), eye.dot(up), eye.dot(forward));
        }

        /** Normalized screen position; off screen once either component leaves [-1,1]. */
        public Vec3 screen(Vec3 world) {
            Vec3 view = view(world);
            // A depth of zero divides by zero and a negative depth flips both signs, so callers
            // skip points at or below NEAR.
            return new Vec3(view.x / (view.z * wide), view.y / (view.z * tall), view.z);
        }

        /** Distance from the middle of the screen, both axes measured against the height. */
        public double fromMiddle(Vec3 world) {
            Vec3 view = view(world);
            // Both axes use the height, so equal distances on screen give equal values whatever
            // the aspect ratio.
            double across = view.x / (view.z * tall);
            double up = view.y / (view.z * tall);
            return Math.sqrt(across * across + up * up);
        }
    }

    /**
     * One beam: where it starts, which way it runs, how long it is, its half
     * width at the start and at the narrowing point, and how far along that
     * point is.
     */
    public record Beam(Vec3 from, Vec3 aim, double length, double start, double tip,
                       double narrows) {

        /** Half width at a distance along; it stops changing past the narrowing point. */
        public double halfAt(double distance) {
            // The narrows cap holds the width at tip past that point, and the max keeps it from
            // going negative. With start 0.2, tip 0.02 and narrows 10, the half width is 0.11 at 5
            // and 0.02 at 20.
            return Math.max(0, start + slope() * Math.min(distance, narrows));
        }

        /** How much the half width changes per block up to the narrowing point. */
        public double slope() {
            // A zero narrowing distance gives a flat beam rather than a division by zero.
            return narrows > 0 ? (tip - start) / narrows : 0;
        }
    }

    /** Half width of something at a distance along a beam. */
    @FunctionalInterface
    public interface Width {
        float at(float distance);
    }

    /** How deep the anchor is held, scaled so it keeps its place on screen as the field of view changes. */
    public static double depth(Lens lens) {
        // Depth times lens height stays 1.5 × tan 35° ≈ 1.05 at every field of view, so widths
        // given as a share of it keep their size on screen.
        return DEPTH * USUAL_TALL / lens.tall();
    }

    /** Where a beam's near end sits: {@code side} is -1 for one side, 1 for the other. */
    public static Vec3 anchor(Lens lens, int side) {
        double depth = depth(lens);
        // On screen this lands at x = side × ACROSS and y = ABOVE whatever the depth; ABOVE is
        // over 1, so the anchor sits past the top edge.
        return lens.eye().add(lens.forward().scale(depth))
                .add(lens.right().scale(side * ACROSS * lens.wide() * depth))
                .add(lens.up().scale(ABOVE * lens.tall() * depth));
    }

    /**
     * A beam from {@code eye + (anchor - eye) * scale} to {@code end}, or null
     * when it would be too short.
     */
    @Nullable
    public static Beam beam(Lens lens, Vec3 anchor, double scale, Vec3 end, double maxHalf) {
        // A scale of 1 starts at the anchor and 0 at the eye.
        Vec3 origin = lens.eye().add(anchor.subtract(lens.eye()).scale(scale));
        Vec3 toEnd = end.subtract(origin);
        double length = toEnd.length();
        // Written negated so a NaN length is refused too.
        if (!(length > SHORTEST)) {
            return null;
        }
        Vec3 direction = toEnd.scale(1.0 / length);
        // 0.36 × 1.05 ≈ 0.38 at any field of view; scaling the width with the origin keeps its
        // screen size as the origin is pulled towards the eye.
        double startHalf = Math.min(maxHalf, WIDEST * depth(lens) * lens.tall()) * scale;
        double splayDistance = narrows(lens, origin, direction, length);
        Vec3 splayPoint = origin.add(direction.scale(splayDistance));
        // The far width is judged at the narrowing point, not at the end.
        return new Beam(origin, direction, length, startHalf,
                tip(lens, splayPoint, maxHalf), splayDistance);
    }

    /**
     * How far along a beam it passes closest to the middle of the screen, or
     * the whole length when that point is not on the beam, is behind the eye,
     * or is too far off the middle.
     */
    public static double narrows(Lens lens, Vec3 origin, Vec3 direction, double length) {
        Vec3 view = lens.view(origin);
        Vec3 b = lens.view(origin.add(direction)).subtract(view);
        double ab = view.x * b.x + view.y * b.y;
        double bb = b.x * b.x + b.y * b.y;
        double aa = view.x * view.x + view.y * view.y;
        // These minimise |a + s·b|² / (a_z + s·b_z)² over s, with a the origin and b one block of
        // direction in view space; this is the solution's denominator.
        double caught = bb * view.z - ab * b.z;
        // A zero, negative or NaN denominator leaves no usable closest point, so the beam narrows
        // over its whole length.
        if (!(caught > 0)) {
            return length;
        }
        double capped = (aa * b.z - ab * view.z) / caught;
        // A closest point at or before the start, or at or past the end, is not on the beam.
        if (capped <= 0 || capped >= length) {
            return length;
        }
        Vec3 splay = origin.add(direction.scale(capped));
        // Falls back to the whole length when the point is within NEAR of the eye or at least this
        // far from the middle, in lens heights.
        return lens.view(splay).z > NEAR && lens.fromMiddle(splay) < 0.45999999999999996 ? capped : length;
    }

    /** Half width of the far end: at most {@link #TIP} of its depth times the lens height. */
    public static double tip(Lens lens, Vec3 end, double maxHalf) {
        // Clamping the depth to NEAR keeps the width above zero for points behind the eye. At
        // depth 20 and height 0.7 the cap is 0.14.
        return Math.min(maxHalf, TIP * Math.max(NEAR, lens.view(end).z) * lens.tall());
    }

    /** Light spot radius at a point, capped at {@link #SPOT} of its depth times the lens height. */
    public static double spot(Lens lens, Vec3 world, double radius) {
        // At depth 20 and height 0.7 the cap is 1.4.
        return Math.min(radius, SPOT * Math.max(NEAR, lens.view(world).z) * lens.tall());
    }

    /** Scale, between 0 and 1, that keeps something of the given size within a tenth of its depth times the lens height. */
    public static float shrink(double near, double tall, double signSize) {
        // A size of zero or less gives 1 with no division. Near 2, height 0.7, size 0.5: 0.1 × 2 ×
        // 0.7 / 0.5 = 0.28.
        return signSize > 0 ? (float) Math.clamp(SPOT * Math.max(NEAR, near) * tall / signSize, 0, 1) : 1;
    }

    /**
     * The on-screen half width of the first sample along the path whose
     * cross-section reaches into the screen, or 0 when none does. Samples are
     * packed towards the start.
     */
    public static float enteringWidth(Lens lens, Vec3 anchor, Vec3 direction, double length, Width cap) {
        // In units of the lens height the screen spans ±aspect across and ±1 up.
        double aspect = lens.wide() / lens.tall();
        for (int i = 0; i <= SAMPLES; i++) {
            double t = (double) i / SAMPLES;
            // Cubing t packs samples at the start: halfway through the count, along is one eighth
            // of the length.
            double along = length * t * t * t;
            Vec3 view = lens.view(anchor.add(direction.scale(along)));
            // Points at or behind NEAR would project through a near-zero or negative depth.
            if (view.z <= NEAR) {
                continue;
            }
            double capped = cap.at((float) along);
            double scale = view.z * lens.tall();
            // The capped width in lens heights at this depth.
            double across = capped / scale;
            // Distance from the sample to the screen's edge, 0 inside it.
            double dx = Math.max(0, Math.abs(view.x / scale) - aspect);
            double dy = Math.max(0, Math.abs(view.y / scale) - 1.0);
            // True when a circle of that radius around the sample reaches the screen rectangle.
            if (Math.sqrt(dx * dx + dy * dy) < across) {
                return (float) across;
            }
        }
        return 0;
    }

    /**
     * The widest on-screen half width along a path among the samples whose
     * cross-section comes within {@link #CLEARANCE} of the middle of the screen.
     */
    public static float widestInMiddle(Lens lens, Vec3 anchor, Vec3 direction,
            double length, Width half) {
        float widest = 0;
        for (int i = 0; i <= SAMPLES; i++) {
            // Evenly spaced, unlike enteringWidth.
            double along = length * i / SAMPLES;
            Vec3 world = anchor.add(direction.scale(along));
            double depth = lens.view(world).z;
            if (depth <= NEAR) {
                continue;
            }
            double spanned = half.at((float) along) / (depth * lens.tall());
            // The sample counts when the edge of its cross-section comes within CLEARANCE of the
            // middle.
            if (lens.fromMiddle(world) - spanned < CLEARANCE) {
                widest = Math.max(widest, (float) spanned);
            }
        }
        return widest;
    }

    /**
     * The share of a reach to keep when only {@code before} of it is open:
     * all of it when the opening covers the reach, else the opening less
     * {@link #CLEAR}, but no less than {@link #CLOSEST}, over the reach.
     */
    public static double kept(double reach, double before) {
        // Negated so zero, negative and NaN reaches keep everything.
        if (!(reach > 0) || before >= reach) {
            return 1;
        }
        // Reach 10, before 3: 2.9 / 10 = 0.29. Before 0.15 gives 0.1 / 10 = 0.01. A reach under
        // CLOSEST would give more than 1, which the clamp brings back to 1.
        return Math.clamp(Math.max(CLOSEST, before - CLEAR) / reach, 0, 1);
    }
}
