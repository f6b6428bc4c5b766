package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Cel-shaded pixel geometry built from a small set of primitives, each of which emits vertices
 * carrying per-cell data: cell counts in UV1, the hot colour and an info byte in UV2, and the
 * edge widths and seed in the normal.
 *
 * <p>The primitives mostly build off one procedure, a cell-planed face ({@link #face}), that
 * places cells at a steady linear density ({@link #cells}). The per-shape recipes ({@link #bar},
 * {@link #flat}, {@link #wall}, {@link #panes}, {@link #disc}, {@link #hoop}, {@link #prism})
 * wrap it or emit their own quads for the common shapes.
 */
public final class PixelFaces {

    /** One block pixel. */
    public static final float TEXEL = 1 / 16f;

    /** Full resolution in cells per block. */
    public static final float FINE = 16f;

    /** The rim-mask bits, one per side of a face. */
    public static final int LEFT = 1, RIGHT = 2, BOTTOM = 4, TOP = 8;
    public static final int SIDES = LEFT | RIGHT;
    public static final int ENDS = BOTTOM | TOP;
    public static final int EDGES = SIDES | ENDS;

    /** The rim kinds: a frame just inside the face edge, and one just outside it. */
    public static final int INNER = 1, OUTER = 2;

    static final int GLOW = 1 << 4;
    static final int DARK = 1 << 5;

    /** The face is part of a disc. */
    static final int DISC = 1 << 6;

    /** The face's light fades along its height. */
    static final int FADES = 1 << 7;

    /** The most cells a face counts along one side. */
    static final int MOST_CELLS = (1 << 15) - 768;

    /** The floor a solid pen's seed is raised to. */
    static final float SOLID_LOW = 0.1f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private PixelFaces() {}

    /**
     * One stroke's brush: where the vertices go, and how the cells behave. {@code primary} is
     * the body colour and {@code hot} the rim colour; {@code seed} shifts the swatch phase and is
     * kept in [0, 1); {@code dark} marks dark ink, and {@code density} is the cell count per
     * block. {@code solid} raises the seed's floor to {@link #SOLID_LOW} and sends it negative.
     */
    public record Pen(VertexConsumer consumer, int primary, int hot, float alpha, float seed,
            boolean dark, float density, boolean solid) {

        public Pen(VertexConsumer consumer, int primary, int hot, float alpha, float seed,
                boolean dark, float density) {
            this(consumer, primary, hot, alpha, seed, dark, density, false);
        }

        /** A pen in a spectrum's body and rim colours, at full cell density. */
        public static Pen of(VertexConsumer consumer, Spectrum light, float alpha) {
            return new Pen(consumer, PixelArt.body(light), PixelArt.rim(light), alpha, 0f, light.dark(),
                    FINE);
        }

        /** A pen in a beam's body and rim colours, at full cell density. */
        public static Pen of(VertexConsumer consumer, BeamRenderer.Colours colours, float alpha) {
            return new Pen(consumer, PixelArt.body(colours), PixelArt.rim(colours), alpha, 0f,
                    colours.dark(), FINE);
        }

        /** The same pen with its alpha scaled by {@code shown}. */
        public Pen shown(float shown) {
            return new Pen(consumer, primary, hot, alpha * shown, seed, dark, density, solid);
        }

        /** The same pen with the fractional part of {@code next} as its seed. */
        public Pen seeded(float next) {
            // Keeps the seed in [0, 1) for any input: 2.3 gives 0.3, and -0.25 gives 0.75.
            return new Pen(consumer, primary, hot, alpha, next - (float) Math.floor(next), dark,
                    density, solid);
        }

        /** The same pen with other body and rim colours. */
        public Pen coloured(int body, int rim) {
            return new Pen(consumer, body, rim, alpha, seed, dark, density, solid);
        }

        /** The same pen at another cell density. */
        public Pen coarse(float cellsABlock) {
            return new Pen(consumer, primary, hot, alpha, seed, dark, cellsABlock, solid);
        }

        /** The same pen, solid. */
        public Pen filled() {
            return new Pen(consumer, primary, hot, alpha, seed, dark, density, true);
        }

        float seedSign() {
            // A solid pen's seed maps from [0, 1) onto (-1, -0.1], so the sign alone marks a solid
            // pen even at seed 0. Seed 0.5 becomes -0.55.
            return solid ? -(SOLID_LOW + (1 - SOLID_LOW) * seed) : seed;
        }

        int alphaByte() {
            // Alpha may run past one, for example a crystal above its full alpha, so the byte is
            // clamped. Alpha 0.5 gives 128.
            return Math.clamp(Math.round(alpha * 255f), 0, 255);
        }

        boolean seen() {
            // 0.004 is about one step of the alpha byte; fainter strokes emit nothing.
            return alpha > 0.004f;
        }
    }

    /** The cell count a length takes at a linear density, at least one. */
    public static int cells(double length, float density) {
        // The count is at least one, so a short span still gets a cell, and at most 32000, the
        // same as MOST_CELLS. Half a block at 16 cells a block takes 8.
        return (int) Math.clamp(Math.round(length * density), 1L, 32000);
    }

    /** An info word: rim mask, glow, dark ink, disc profile, fade band. */
    public static int info(int rims, boolean glow, boolean dark, boolean disc, boolean fades) {
        // Rims keep the low four bits and the flags sit in bits 4 to 7, so the word fits the one
        // byte hotAndInfo keeps.
        return (rims & 0xF) | (glow ? GLOW : 0) | (dark ? DARK : 0) | (disc ? DISC : 0)
                | (fades ? FADES : 0);
    }

    /** The payload's second word: the hot colour's blue byte and the info byte. */
    public static int hotAndInfo(int hot, int info) {
        return ((hot & 0xFF) << 8) | (info & 0xFF);
    }

    private static void vertex(Pen pen, Vec3 at, float u, float v, int sizeX, int sizeY,
            int info, float bottom, float top) {
        vertex(pen, (float) at.x, (float) at.y, (float) at.z, u, v, sizeX, sizeY, info, bottom, top);
    }

    private static void vertex(Pen pen, float x, float y, float z, float u, float v,
            int sizeX, int sizeY, int info, float bottom, float top) {
        int primary = pen.primary;
        int hot = pen.hot;
        // The hot colour is split across both UV2 words: red and green go in the first, and blue
        // sits beside the info byte in the second. The normal carries the two taper ratios and the
        // signed seed.
        pen.consumer.addVertex(x, y, z)
                .setColor(primary >> 16 & 0xFF, primary >> 8 & 0xFF, primary & 0xFF, pen.alphaByte())
                .setUv(u, v)
                .setUv1(sizeX, sizeY)
                .setUv2(((hot >> 16 & 0xFF) << 8) | (hot >> 8 & 0xFF), hotAndInfo(hot, info))
                .setNormal(bottom, top, pen.seedSign());
    }

    /**
     * A rectangular face at cell density: four vertices spanning the wider of the two edge
     * widths, with the relative bottom and top widths passed along for tapering.
     *
     * @param origin     the centre of the face's bottom edge
     * @param across     the face's horizontal unit direction
     * @param up         the face's rising unit direction
     * @param bottomWide the face's width along the bottom edge
     * @param topWide    the face's width along the top edge
     * @param tall       the face's height
     * @param rims       which rims to draw
     * @param glow       whether the face glows
     * @param fades      whether the face's light fades along its height (see {@link #FADES})
     */
    public static void face(Pen pen, Vec3 origin, Vec3 across, Vec3 up,
            double bottomWide, double topWide, double tall, int rims, boolean glow, boolean fades) {
        double wide = Math.max(bottomWide, topWide);
        // This guard also keeps the divisions by wide below away from zero.
        if (!pen.seen() || wide < 1e-4 || tall < 1e-4) {
            return;
        }
        int sizeX = cells(wide, pen.density);
        int sizeY = cells(tall, pen.density);
        Vec3 half = across.scale(wide * 0.5);
        Vec3 rise = up.scale(tall);
        Vec3 bl = origin.subtract(half);
        Vec3 br = origin.add(half);
        Vec3 tr = br.add(rise);
        Vec3 tl = bl.add(rise);
        int info = info(rims, glow, pen.dark, false, fades);
        // The edge widths relative to the widest, for the taper.
        float bottom = (float) (bottomWide / wide);
        float top = (float) (topWide / wide);
        // The four corners always span the full wider width; the narrower edge shows only through
        // the ratios. Widths 0.5 below and 0.25 above give 1 and 0.5.
        vertex(pen, bl, 0, 0, sizeX, sizeY, info, bottom, top);
        vertex(pen, br, sizeX, 0, sizeX, sizeY, info, bottom, top);
        vertex(pen, tr, sizeX, sizeY, sizeX, sizeY, info, bottom, top);
        vertex(pen, tl, 0, sizeY, sizeX, sizeY, info, bottom, top);
    }

    /**
     * A general quad from four corners: cell density is set by the wider of the two edges, and
     * the narrower edge's vertices are inset by its shortfall so both edges share one cell grid.
     */
    public static void quad(Pen pen, Vec3 bl, Vec3 br, Vec3 tr, Vec3 tl, int rims, boolean glow) {
        if (!pen.seen()) {
            return;
        }
        double bottomWide = br.distanceTo(bl);
        double topWide = tr.distanceTo(tl);
        double wide = Math.max(bottomWide, topWide);
        // The height is the mean of the two side lengths.
        double tall = 0.5 * (tl.distanceTo(bl) + tr.distanceTo(br));
        if (wide < 1e-4 || tall < 1e-4) {
            return;
        }
        int sizeX = cells(wide, pen.density);
        int sizeY = cells(tall, pen.density);
        int info = info(rims, glow, pen.dark, false, false);
        float bottom = (float) (bottomWide / wide);
        float top = (float) (topWide / wide);
        // The narrower edge is centred in the U range. With 16 cells and a top half as wide, topIn
        // is 4 and the top edge spans U 4 to 12.
        float bottomIn = 0.5f * sizeX * (1f - bottom);
        float topIn = 0.5f * sizeX * (1f - top);
        vertex(pen, bl, bottomIn, 0, sizeX, sizeY, info, bottom, top);
        vertex(pen, br, sizeX - bottomIn, 0, sizeX, sizeY, info, bottom, top);
        vertex(pen, tr, sizeX - topIn, sizeY, sizeX, sizeY, info, bottom, top);
        vertex(pen, tl, topIn, sizeY, sizeX, sizeY, info, bottom, top);
    }

    /**
     * A square bar along a segment from {@code from} to {@code to}, {@code half} wide on each
     * side of the axis: four long faces, oriented by {@code facing}. The ends stay open.
     */
    public static void bar(Pen pen, Vec3 from, Vec3 to, Vec3 facing, double half, int rims, boolean glow) {
        Vec3 way = to.subtract(from);
        double length = way.length();
        if (length < 1e-4) {
            return;
        }
        Vec3 along = way.scale(1.0 / length);
        // Projects facing off the axis. When the two are parallel, the side is taken from the
        // world up axis, or from the X axis when the bar is near vertical.
        Vec3 side = facing.subtract(along.scale(facing.dot(along)));
        if (side.lengthSqr() < 1e-8) {
            side = Math.abs(along.y) < 0.9 ? UP.cross(along) : new Vec3(1, 0, 0).cross(along);
        }
        side = side.normalize();
        // along, side and other form an orthonormal frame. Each of the four faces sits half out
        // along side or other and runs the bar's full length.
        Vec3 other = along.cross(side).normalize();
        double wide = 2.0 * half;
        face(pen, from.add(side.scale(half)), other, along, wide, wide, length, rims, glow, false);
        face(pen, from.subtract(side.scale(half)), other.scale(-1), along, wide, wide, length, rims, glow, false);
        face(pen, from.add(other.scale(half)), side.scale(-1), along, wide, wide, length, rims, glow, false);
        face(pen, from.subtract(other.scale(half)), side, along, wide, wide, length, rims, glow, false);
    }

    /**
     * A flat face from {@code from} to {@code to} in the plane {@code normal} names:
     * {@code bottomHalf} and {@code topHalf} are the face's half-widths at those two ends.
     */
    public static void flat(Pen pen, Vec3 from, Vec3 to, Vec3 normal, double bottomHalf, double topHalf,
            int rims, boolean glow) {
        Vec3 way = to.subtract(from);
        double length = way.length();
        if (length < 1e-4) {
            return;
        }
        Vec3 along = way.scale(1.0 / length);
        // When normal is parallel to the segment there is no across direction, so nothing is
        // drawn.
        Vec3 across = normal.cross(along);
        if (across.lengthSqr() < 1e-8) {
            return;
        }
        // from is the centre of the face's bottom edge.
        face(pen, from, across.normalize(), along,
                2.0 * bottomHalf, 2.0 * topHalf, length, rims, glow, false);
    }

    /** Per-shape procedures bail below this radius instead of dividing a ring by it. */
    static final double MIN_RADIUS = 1e-3;

    /**
     * An upright cylindrical wall as a regular polygon of {@code segments} columns, starting at
     * angle {@code turn}, with one continuous cell grid running around the ring.
     */
    public static void wall(Pen pen, Vec3 centre, double radius, double tall, int segments, double turn,
            int rims, boolean glow) {
        if (!pen.seen() || radius < MIN_RADIUS || tall < 1e-4) {
            return;
        }
        // Each column spans one chord, and the grid counts cells over all chords together. Radius
        // 1 in 8 segments gives chords of about 0.765, 6.12 in all, so 98 cells at 16 and 12.25
        // per column.
        double chord = 2 * radius * Math.sin(Math.PI / segments);
        double arc = chord * segments;
        int sizeX = cells(arc, pen.density);
        int sizeY = cells(tall, pen.density);
        float widthU = (float) sizeX / segments;
        int info = info(rims, glow, pen.dark, false, false);
        for (int i = 0; i < segments; i++) {
            double a0 = turn + i * Mth.TWO_PI / segments;
            double a1 = turn + (i + 1) * Mth.TWO_PI / segments;
            Vec3 start = centre.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius);
            Vec3 end = centre.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            // Column i ends at the U where column i + 1 starts, so the grid runs unbroken round
            // the ring and a cell may straddle two columns.
            float u0 = i * widthU;
            float u1 = (i + 1) * widthU;
            vertex(pen, start, u0, 0, sizeX, sizeY, info, 1, 1);
            vertex(pen, end, u1, 0, sizeX, sizeY, info, 1, 1);
            vertex(pen, end.add(0, tall, 0), u1, sizeY, sizeX, sizeY, info, 1, 1);
            vertex(pen, start.add(0, tall, 0), u0, sizeY, sizeX, sizeY, info, 1, 1);
        }
    }

    /**
     * A regular polygon band, one {@link #face} pane per segment, each pane with its own seed.
     * Pass {@code fades} to have each pane's light fade along its height.
     */
    public static void panes(Pen pen, Vec3 centre, double radius, double tall, int segments, double turn,
            int rims, boolean fades) {
        if (!pen.seen() || radius < MIN_RADIUS || tall < 1e-4) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a0 = turn + i * Mth.TWO_PI / segments;
            double a1 = turn + (i + 1) * Mth.TWO_PI / segments;
            Vec3 start = centre.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius);
            Vec3 end = centre.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            Vec3 across = end.subtract(start);
            double wide = across.length();
            // 37 shares no factor with 64, so the first 64 panes get distinct seeds: pane 1 takes
            // 37/64 and pane 2 takes 10/64. Each pane starts its own cell grid, unlike wall.
            face(pen.seeded((i * 37 % 64) / 64f), start.add(end).scale(0.5), across.scale(1 / wide),
                    UP, wide, wide, tall, rims, false, fades);
        }
    }

    /** Discs bail at this width instead of dividing their rings by it. */
    private static final double MIN_DISC = 1e-3;

    /** The disc's segment count: ten per block of outer radius, clamped and kept even for the fans. */
    public static int discSegments(double outer) {
        // Adding the low bit rounds an odd count up, so 2.5 blocks gives 25 and then 26. Both
        // bounds are even, so the result always is.
        int segments = Math.clamp(Math.round((float) outer * 10f), 16, 96);
        return segments + (segments & 1);
    }

    /**
     * A horizontal disc annulus at {@code centre} lying in the XZ plane, {@code inner} to
     * {@code outer} in radius.
     */
    public static void disc(Pen pen, Vec3 centre, double inner, double outer, int rims, boolean glow) {
        disc(pen, centre, new Vec3(1, 0, 0), new Vec3(0, 0, 1), inner, outer, rims, glow);
    }

    /**
     * The disc in an arbitrary plane spanned by unit vectors {@code a} and {@code b}. The
     * polygon overshoots both radii by a cell and a half; the UVs carry the plane position in
     * cells so the exact circle can be cut per pixel.
     */
    public static void disc(Pen pen, Vec3 centre, Vec3 a, Vec3 b, double inner, double outer, int rims,
            boolean glow) {
        if (!pen.seen() || outer <= inner || outer < MIN_DISC) {
            return;
        }
        float density = pen.density;
        double cell = 1.0 / density;
        int segments = discSegments(outer);
        // Grown past the radii so the polygon's chords still cover the whole circle.
        double low = Math.max(0, inner - 1.5 * cell);
        // Dividing by cos(pi / segments) puts the chords' midpoints, not just the corners, past
        // outer plus a cell and a half. At 16 segments the corners sit about 2% farther out.
        double high = (outer + 1.5 * cell) / Math.cos(Math.PI / segments);
        int info = info(rims, glow, pen.dark, true, false);
        // The radii in eighth-cells, clamped to the cell budget.
        int sizeX = (int) Math.min(32000, Math.round(outer * density * 8));
        int sizeY = (int) Math.min(32000, Math.round(Math.max(0, inner) * density * 8));
        if (low <= 0) {
            // No hole: fans from the centre, two segments per quad with one corner at the centre.
            for (int i = 0; i < segments; i += 2) {
                double a0 = i * Mth.TWO_PI / segments;
                double a1 = (i + 1) * Mth.TWO_PI / segments;
                double a2 = (i + 2) * Mth.TWO_PI / segments;
                discVertex(pen, centre, a, b, 0, a0, density, sizeX, sizeY, info);
                discVertex(pen, centre, a, b, high, a0, density, sizeX, sizeY, info);
                discVertex(pen, centre, a, b, high, a1, density, sizeX, sizeY, info);
                discVertex(pen, centre, a, b, high, a2, density, sizeX, sizeY, info);
            }
            return;
        }
        // With a hole, each segment gets one quad from the shrunk inner radius to the grown outer
        // one.
        for (int i = 0; i < segments; i++) {
            double a0 = i * Mth.TWO_PI / segments;
            double a1 = (i + 1) * Mth.TWO_PI / segments;
            discVertex(pen, centre, a, b, low, a0, density, sizeX, sizeY, info);
            discVertex(pen, centre, a, b, low, a1, density, sizeX, sizeY, info);
            discVertex(pen, centre, a, b, high, a1, density, sizeX, sizeY, info);
            discVertex(pen, centre, a, b, high, a0, density, sizeX, sizeY, info);
        }
    }

    private static void discVertex(Pen pen, Vec3 centre, Vec3 a, Vec3 b, double radius,
            double angle, float density, int sizeX, int sizeY, int info) {
        double x = Math.cos(angle) * radius;
        double y = Math.sin(angle) * radius;
        // The point is centre + a·x + b·y. Its UVs are x and y in cells, so they run negative on
        // the far side of the centre.
        vertex(pen, (float) (centre.x + a.x * x + b.x * y), (float) (centre.y + a.y * x + b.y * y),
                (float) (centre.z + a.z * x + b.z * y), (float) (x * density), (float) (y * density),
                sizeX, sizeY, info, 1, 1);
    }

    /**
     * A flat ring lying in the XZ plane: an outer and an inner {@link #wall} rimmed at their
     * ends, closed top and bottom by {@link #disc} annuli rimmed at their sides. The inner radius
     * never drops below one texel.
     */
    public static void hoop(Pen pen, Vec3 centre, double radius, double halfThick, double halfTall,
            boolean glow) {
        double inner = Math.max(TEXEL, radius - halfThick);
        double outer = radius + halfThick;
        // Both walls share one segment count, 14 per block of radius within 16 to 96, so their
        // columns line up. The discs count their own through discSegments.
        int segments = Math.clamp(Math.round((float) radius * 14f), 16, 96);
        Vec3 foot = centre.add(0, -halfTall, 0);
        // The walls rise from the foot through twice halfTall and rim only their top and bottom
        // edges. The discs close the top and the foot.
        wall(pen, foot, outer, 2.0 * halfTall, segments, 0, ENDS, glow);
        wall(pen, foot, inner, 2.0 * halfTall, segments, 0, ENDS, glow);
        disc(pen, centre.add(0, halfTall, 0), inner, outer, SIDES, glow);
        disc(pen, foot, inner, outer, SIDES, glow);
    }

    /**
     * A flat ribbon through {@code points}, lying across {@code normal}, {@code width} wide, with
     * one cell grid running along its whole length.
     *
     * @param closed whether the ribbon loops back to its first point; a closed ribbon keeps
     *               only its side rims
     */
    public static void stroke(Pen pen, Vec3[] points, Vec3 normal, double width, boolean closed,
            int rims, boolean glow) {
        int count = points.length;
        if (!pen.seen() || count < 2 || width < 1e-4) {
            return;
        }
        // A closed ribbon adds the segment from the last point back to the first.
        int last = closed ? count : count - 1;
        double total = 0;
        for (int i = 0; i < last; i++) {
            total += points[(i + 1) % count].distanceTo(points[i]);
        }
        if (total < 1e-4) {
            return;
        }
        int sizeX = cells(width, pen.density);
        int sizeY = cells(total, pen.density);
        // A loop has no ends, so only the side rims stay.
        int info = info(closed ? rims & SIDES : rims, glow, pen.dark, false, false);
        double half = width * 0.5;
        // Rescales V so the last vertex lands exactly on sizeY despite rounding. For example, 1.03
        // blocks at 16 cells a block gives 16.48, rounded to 16 cells, so stretch is about 0.971.
        double stretch = sizeY / (total * pen.density);
        // Each point's side offset follows the chord between its neighbours.
        Vec3[] sides = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // At an open end the point stands in for its missing neighbour, so the offset follows
            // the one adjacent segment.
            Vec3 before = closed || i > 0 ? points[(i - 1 + count) % count] : points[i];
            Vec3 after = closed || i < count - 1 ? points[(i + 1) % count] : points[i];
            Vec3 side = normal.cross(after.subtract(before));
            // Where the neighbours coincide or their chord lies along normal, the offset is zero
            // and the ribbon pinches to its centre line.
            sides[i] = side.lengthSqr() < 1e-12 ? Vec3.ZERO : side.normalize().scale(half);
        }
        double along = 0;
        for (int i = 0; i < last; i++) {
            int next = (i + 1) % count;
            double step = points[next].distanceTo(points[i]);
            float v0 = (float) (along * pen.density * stretch);
            float v1 = (float) ((along + step) * pen.density * stretch);
            vertex(pen, points[i].subtract(sides[i]), 0, v0, sizeX, sizeY, info, 1, 1);
            vertex(pen, points[i].add(sides[i]), sizeX, v0, sizeX, sizeY, info, 1, 1);
            vertex(pen, points[next].add(sides[next]), sizeX, v1, sizeX, sizeY, info, 1, 1);
            vertex(pen, points[next].subtract(sides[next]), 0, v1, sizeX, sizeY, info, 1, 1);
            along += step;
        }
    }

    /**
     * A six-sided crystal: a straight hexagonal body rising to a narrower cap, every side
     * rimmed on all edges. With {@code glow} the shape is grown by one texel all round.
     *
     * @param base      the bottom centre in world space
     * @param radius    the body's radius
     * @param height    the body's height
     * @param tip       the cap's height above the body
     * @param lean      the tilt off vertical, radians, toward {@code towardYaw}
     * @param towardYaw the compass angle of the lean
     * @param spin      the compass angle of the first corner
     * @param glow      whether this is the grown, glowing pass
     */
    public static void prism(Pen pen, Vec3 base, float radius, float height, float tip, float lean,
            float towardYaw, float spin, boolean glow) {
        if (radius <= 0.01f || height <= 0.01f) {
            return;
        }
        float grow = glow ? TEXEL : 0;
        // Grown across the flats, so the corner radius takes the hexagon's apothem factor.
        float wideN = radius + grow / Mth.cos(Mth.PI / 6);
        // The cap keeps 18% of the body's radius plus the growth, so radius 0.5 gives 0.09 before
        // growing.
        float capN = radius * 0.18f + grow;
        float sinL = Mth.sin(lean);
        float cosL = Mth.cos(lean);
        float tu = Mth.cos(towardYaw);
        float tv = Mth.sin(towardYaw);
        Vec3[] bottomRing = new Vec3[6];
        Vec3[] shoulderRing = new Vec3[6];
        Vec3[] ridgeRing = new Vec3[6];
        for (int k = 0; k < 6; k++) {
            float angle = spin + k * Mth.TWO_PI / 6;
            float cu = Mth.cos(angle);
            float cv = Mth.sin(angle);
            // The grown pass also sinks the bottom ring and lifts the ridge by the growth, so the
            // shape grows at both ends too.
            bottomRing[k] = leaned(cu * wideN, -grow, cv * wideN, lean, sinL, cosL, tu, tv);
            shoulderRing[k] = leaned(cu * wideN, height, cv * wideN, lean, sinL, cosL, tu, tv);
            ridgeRing[k] = leaned(cu * capN, height + tip + grow, cv * capN, lean, sinL, cosL, tu, tv);
        }
        // Each edge gets a straight body side and a tapering cap side. The bottom and the ridge
        // ring stay open.
        for (int k = 0; k < 6; k++) {
            int n = (k + 1) % 6;
            side(pen, base, bottomRing[k], bottomRing[n], shoulderRing[n], shoulderRing[k], glow);
            side(pen, base, shoulderRing[k], shoulderRing[n], ridgeRing[n], ridgeRing[k], glow);
        }
    }

    private static void side(Pen pen, Vec3 base, Vec3 bl, Vec3 br, Vec3 tr, Vec3 tl, boolean glow) {
        // The face rises from the bottom edge's midpoint to the top edge's midpoint.
        Vec3 low = bl.add(br).scale(0.5);
        Vec3 high = tl.add(tr).scale(0.5);
        Vec3 rise = high.subtract(low);
        double tall = rise.length();
        double bottomWide = br.subtract(bl).length();
        double topWide = tr.subtract(tl).length();
        // This guard keeps the divisions by bottomWide and tall below away from zero.
        if (tall < 1e-4 || bottomWide < 1e-4) {
            return;
        }
        // The ring points are relative to base.
        face(pen, base.add(low), br.subtract(bl).scale(1 / bottomWide), rise.scale(1 / tall),
                bottomWide, topWide, tall, EDGES, glow, false);
    }

    private static Vec3 leaned(float x, float y, float z, float lean, float sinL, float cosL,
            float tu, float tv) {
        if (lean == 0f) {
            return new Vec3(x, y, z);
        }
        // Rotates the point in the vertical plane through the lean direction.
        float out = x * tu + z * tv;
        float leaned = out * cosL + y * sinL;
        float up = -out * sinL + y * cosL;
        return new Vec3(x + (leaned - out) * tu, up, z + (leaned - out) * tv);
    }
}
