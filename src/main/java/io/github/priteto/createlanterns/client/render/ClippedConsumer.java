package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3fc;

/**
 * Clips each quad to the part lying between {@code lo} and {@code hi} along an axis. Quads that
 * lie flat across the axis are moved onto the nearest bound instead.
 */
final class ClippedConsumer implements VertexConsumer {
    /**
     * Tolerance under which positions along the axis count as equal.
     */
    private static final float SAME = 0.001F;

    private VertexConsumer delegate;
    private float ox, oy, oz;
    private float dx, dy, dz, lengthSquared;
    private float lo, hi;

    /**
     * These hold one quad. A quad is only clipped once all four corners have arrived.
     */
    private final float[] x = new float[4], y = new float[4], z = new float[4];
    private final float[] u = new float[4], v = new float[4];
    private final float[] s = new float[4];
    private final float[] nx = new float[4], ny = new float[4], nz = new float[4];
    private final int[] color = new int[4];
    private final int[] overlay = new int[4], light = new int[4];
    private int count;

    /** Clips to the range {@code lo}..{@code hi} along the axis from {@code origin} in steps of {@code pixel}. */
    ClippedConsumer(VertexConsumer delegate, Vector3fc origin, Vector3fc pixel, float lo, float hi) {
        clip(delegate, origin, pixel, lo, hi);
    }

    /** For reuse; call {@link #clip} before use. */
    ClippedConsumer() {
    }

    /**
     * Resets count, dropping any partly collected quad. Returns this for chaining.
     */
    ClippedConsumer clip(VertexConsumer delegate, Vector3fc origin, Vector3fc pixel, float lo, float hi) {
        this.delegate = delegate;
        this.ox = origin.x();
        this.oy = origin.y();
        this.oz = origin.z();
        this.dx = pixel.x();
        this.dy = pixel.y();
        this.dz = pixel.z();
        // avoid dividing by zero for a zero-length axis
        this.lengthSquared = Math.max(pixel.lengthSquared(), 1.0E-12F);
        this.lo = lo;
        this.hi = hi;
        this.count = 0;
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
        int i = count++;
        this.x[i] = x;
        this.y[i] = y;
        this.z[i] = z;
        this.color[i] = color;
        this.u[i] = u;
        this.v[i] = v;
        this.overlay[i] = overlay;
        this.light[i] = light;
        this.nx[i] = normalX;
        this.ny[i] = normalY;
        this.nz[i] = normalZ;
        // s is the position along the axis in pixel steps. With origin 0 and pixel (0, 0, 1/16), z
        // = 0.5 gives s = 8.
        this.s[i] = ((x - ox) * dx + (y - oy) * dy + (z - oz) * dz) / lengthSquared;

        if (count == 4) {
            count = 0;
            emit();
        }
    }

    private void emit() {
        float min = Math.min(Math.min(s[0], s[1]), Math.min(s[2], s[3]));
        float max = Math.max(Math.max(s[0], s[1]), Math.max(s[2], s[3]));
        // The quad counts as flat across the axis when all four corners lie within SAME of each
        // other along it.
        boolean end = max - min < SAME;

        // skip quads wholly outside the range
        if (!end && (max < lo || min > hi)) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            // Math.clamp throws when lo is greater than hi, so lo must not exceed hi.
            float t = Math.clamp(s[i], lo, hi);

            if (Math.abs(t - s[i]) < SAME) {
                delegate.addVertex(x[i], y[i], z[i], color[i], u[i], v[i], overlay[i], light[i],
                        nx[i], ny[i], nz[i]);
            } else if (end) {
                // a quad flat across the axis is moved onto the bound
                float shift = t - s[i];
                delegate.addVertex(x[i] + dx * shift, y[i] + dy * shift, z[i] + dz * shift,
                        color[i], u[i], v[i], overlay[i], light[i], nx[i], ny[i], nz[i]);
            } else {
                // A corner outside the range slides along its edge to where the edge meets the
                // bound. Colour, light and normal stay the corner's own. With s[j] = 2, s[i] = 10
                // and t = 6, f = 0.5, the edge midpoint.
                int j = across(i);
                float f = (t - s[j]) / (s[i] - s[j]);
                delegate.addVertex(lerp(x[j], x[i], f), lerp(y[j], y[i], f), lerp(z[j], z[i], f),
                        color[i], lerp(u[j], u[i], f), lerp(v[j], v[i], f), overlay[i], light[i],
                        nx[i], ny[i], nz[i]);
            }
        }
    }

    /** The neighbouring corner that differs most along the axis, to cut the edge toward. */
    private int across(int i) {
        // i + 3 & 3 is the previous corner with wrap-around (0 gives 3); + binds tighter than &.
        int before = i + 3 & 3;
        int after = i + 1 & 3;
        return Math.abs(s[before] - s[i]) > Math.abs(s[after] - s[i]) ? before : after;
    }

    private static float lerp(float from, float to, float f) {
        return from + (to - from) * f;
    }

    private static final String REGROUP = "ClippedConsumer only takes whole vertices";

    /**
     * Clipping needs every attribute of all four corners at once, so the piecewise builder methods
     * all throw.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        throw new UnsupportedOperationException(REGROUP);
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        throw new UnsupportedOperationException(REGROUP);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        throw new UnsupportedOperationException(REGROUP);
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        throw new UnsupportedOperationException(REGROUP);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        throw new UnsupportedOperationException(REGROUP);
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        throw new UnsupportedOperationException(REGROUP);
    }
}
