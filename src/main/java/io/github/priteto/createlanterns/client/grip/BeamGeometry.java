package io.github.priteto.createlanterns.client.grip;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Geometry and shading for the held beam. Carried state lives in the caller; the scratch buffers here
 * are reused between calls.
 */
final class BeamGeometry {
    static final int MAX_SEGMENTS = 40;
    static final int MIN_SEGMENTS = 10;
    /** How far the frayed strands return toward the core at full gather, as a fraction of their spread. */
    static final double GATHERED = 0.8;

    /**
     * These buffers are overwritten on every draw, so one instance can serve only one draw at a
     * time. They are sized for MAX_SEGMENTS, which the clamp below never exceeds.
     */
    private final double[] points = new double[3 * (MAX_SEGMENTS + 1)];
    private final double[] core = new double[3 * (MAX_SEGMENTS + 1)];
    private final double[] frayed = new double[3 * (MAX_SEGMENTS + 1)];

    /** Convenience overload with no gather. */
    boolean draw(VertexConsumer consumer,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            int rgb, int hot, float fade, float strain, float slip, int seed, float radius,
            double seconds) {
        return draw(consumer, ax, ay, az, bx, by, bz, cx, cy, cz, rgb, hot, fade, strain, slip, seed,
            radius, 0.0F, seconds);
    }

    /**
     * Draws one beam from {@code (a..)} to {@code (b..)}, bowed through the control point {@code (c..)}.
     *
     * @param rgb     beam colour.
     * @param hot     colour of the hot core and the frayed strands.
     * @param fade    visibility multiplier on every layer's alpha.
     * @param strain  0..1 - widens the sheath, opens gaps and crackles the core above 0.6, frays above 0.35.
     * @param slip    0..1 - jitter of the far end.
     * @param seed    per-beam phase seed so beams do not pulse together.
     * @param radius  width multiplier for the sheath and core layers.
     * @param gather  0..1 - how far the frayed strands are drawn back toward the core.
     * @return whether frayed strands were drawn.
     */
    boolean draw(VertexConsumer consumer,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            int rgb, int hot, float fade, float strain, float slip, int seed, float radius, float gather,
            double seconds) {
        // The far end jitters with per-axis phases while slipping; the near end stays put.
        double ex = bx, ey = by, ez = bz;
        // Below 2% slip the end stays still. At full slip it wanders up to 0.09 on each axis.
        if (slip > 0.02F) {
            double amp = 0.09 * slip;
            ex = bx + Math.sin(seconds * 71.0 + seed) * amp;
            ey = by + Math.sin(seconds * 83.0 + seed * 3) * amp;
            ez = bz + Math.cos(seconds * 67.0 + seed) * amp;
        }

        // Vertex density proportional to length.
        double length = Math.sqrt((ex - ax) * (ex - ax) + (ey - ay) * (ey - ay) + (ez - az) * (ez - az));
        // Example: length 4 gives 6 segments, raised to 10. Length 20 gives 30, and length 30
        // gives 45, capped to 40.
        int segments = Math.clamp((int) Math.ceil(length * 1.5), MIN_SEGMENTS, MAX_SEGMENTS);
        int vertices = segments + 1;

        // Quadratic Bezier samples.
        for (int i = 0; i < vertices; i++) {
            float t = (float) i / segments;
            double m = 1.0 - t;
            double w0 = m * m;
            double w1 = 2.0 * m * t;
            double w2 = (double) t * t;
            points[i * 3] = ax * w0 + cx * w1 + ex * w2;
            points[i * 3 + 1] = ay * w0 + cy * w1 + ey * w2;
            points[i * 3 + 2] = az * w0 + cz * w1 + ez * w2;
        }

        // Gaps start opening once strain passes 0.6.
        float looseness = strain > 0.6F ? (strain - 0.6F) / 0.4F : 0.0F;
        // Outer sheath: swells and brightens with strain.
        float flap = 1.0F + 0.6F * strain;
        // At strain 1 the sheath is 1.6x wider: 0.48 · radius.
        strip(consumer, points, vertices, 0.30F * flap * radius, seconds, rgb, (0.20F + 0.12F * strain) * fade, looseness * 0.3F, seed);

        // The inner layers follow a crackled copy of the line once gaps open.
        double[] spinePoints = points;
        // The crackled copy goes to the core buffer, so the sheath and the strands keep the smooth
        // line.
        if (looseness > 0.0F) {
            crackle(points, core, vertices, 0.04 + 0.10 * looseness, seconds, seed);
            spinePoints = core;
        }
        strip(consumer, spinePoints, vertices, 0.11F * radius, seconds * 1.3F, rgb, 0.5F * fade, looseness, seed);
        strip(consumer, spinePoints, vertices, (0.036F + 0.020F * looseness) * radius, seconds * 1.8F, hot,
            0.9F * fade * (1.0F - 0.25F * strain), looseness, seed);

        if (strain <= 0.35F) {
            return false;
        }
        // Maps strain 0.35..1 onto 0..1.
        float fray = (strain - 0.35F) / 0.65F;
        int strands = strain > 0.7F ? 5 : 3;
        // Gathering pulls the strands back toward the core.
        double gap = 1.0 - GATHERED * Math.clamp(gather, 0.0F, 1.0F);
        for (int s = 0; s < strands; s++) {
            for (int i = 0; i < vertices; i++) {
                double t = (double) i / segments;
                // sin(πt) is 0 at both ends, so every strand meets the beam at its endpoints.
                double fade1 = Math.sin(Math.PI * t);
                double ph = seconds * (9.0 + s * 4.0) + t * 14.0 + s * 2.1 + seed;
                double amp = (0.07 + 0.24 * fray) * fade1 * gap;
                frayed[i * 3] = points[i * 3] + Math.sin(ph) * amp;
                frayed[i * 3 + 1] = points[i * 3 + 1] + Math.cos(ph * 1.3) * amp;
                frayed[i * 3 + 2] = points[i * 3 + 2] + Math.sin(ph * 0.7 + 1.0) * amp;
            }
            // seed + s gives each strand its own gap pattern.
            strip(consumer, frayed, vertices, 0.024F, seconds * 2.0, hot,
                0.85F * fray * fade, looseness * 0.5F, seed + s);
        }
        return true;
    }

    /**
     * Jags a polyline: deterministic noise per vertex per 100 ms of {@code seconds}. The endpoints stay
     * anchored.
     */
    static void crackle(double[] points, double[] out, int vertices, double amount, double seconds, int seed) {
        // The frame number changes every 100 ms, so the jag holds still between changes instead of
        // flickering every render.
        long frame = (long) Math.floor(seconds * 10.0);
        for (int i = 0; i < vertices; i++) {
            if (i == 0 || i == vertices - 1) {
                out[i * 3] = points[i * 3];
                out[i * 3 + 1] = points[i * 3 + 1];
                out[i * 3 + 2] = points[i * 3 + 2];
                continue;
            }
            // The large vertex stride keeps neighbouring vertices from sharing a hash input within
            // a frame.
            long n = mix(frame * 31L + i * 7919L + seed);
            // Three 16-bit slices of the hash, each mapped onto -1..1, so every axis moves at most
            // ±amount.
            double jx = (((n & 0xFFFFL) / 65535.0) - 0.5) * 2.0;
            double jy = ((((n >>> 16) & 0xFFFFL) / 65535.0) - 0.5) * 2.0;
            double jz = ((((n >>> 32) & 0xFFFFL) / 65535.0) - 0.5) * 2.0;
            out[i * 3] = points[i * 3] + jx * amount;
            out[i * 3 + 1] = points[i * 3 + 1] + jy * amount;
            out[i * 3 + 2] = points[i * 3 + 2] + jz * amount;
        }
    }

    /** MurmurHash3 fmix64 finalizer - stateless per-(frame, vertex) noise. */
    static long mix(long x) {
        x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
        x = (x ^ (x >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return x ^ (x >>> 33);
    }

    /**
     * Emits one camera-facing ribbon along the polyline as quads. v advances with the segment length and
     * scrolls with {@code seconds}; when {@code gapChance} is positive, segments are dropped in a moving
     * pattern to open gaps.
     */
    static void strip(VertexConsumer consumer, double[] points, int vertices, float radius, double seconds, int rgb, float alpha, float gapChance, int seed) {
        // A nearly invisible layer emits nothing.
        if (alpha <= 0.003F) {
            return;
        }
        int cr = rgb >> 16 & 0xFF;
        int cg = rgb >> 8 & 0xFF;
        int cb = rgb & 0xFF;
        // Alpha above 1 is clamped. Alpha at or below 0.003 has already returned.
        int ca = Math.round(Math.min(alpha, 1.0F) * 255.0F);
        // Texture scroll phase, folded into [0, 1).
        float liveV = (float) -(seconds * 3.0 % 1.0);
        for (int i = 0; i + 1 < vertices; i++) {
            double ax0 = points[i * 3], ay0 = points[i * 3 + 1], az0 = points[i * 3 + 2];
            double bx0 = points[(i + 1) * 3], by0 = points[(i + 1) * 3 + 1], bz0 = points[(i + 1) * 3 + 2];
            double sdx = bx0 - ax0;
            double sdy = by0 - ay0;
            double sdz = bz0 - az0;
            float slen = (float) Math.sqrt(sdx * sdx + sdy * sdy + sdz * sdz);
            // v advances even for segments skipped below, so opening gaps does not shift the
            // texture on the segments that remain.
            float v0 = liveV;
            float v1 = v0 + slen * 2.0F;
            liveV = v1;
            // Example: gapChance 0.5 drops a segment whenever the sine exceeds 0.4.
            if (gapChance > 0.0F && Math.sin(i * 1.7 + seconds * 20.0 + seed) > 1.0 - 1.2 * gapChance) {
                continue;
            }
            if (!(slen > 1.0e-4F)) {
                continue;
            }
            // Camera-facing ribbon: side vector = segment direction x view-to-segment-center.
            double mx = -(ax0 + bx0) * 0.5;
            double my = -(ay0 + by0) * 0.5;
            double mz = -(az0 + bz0) * 0.5;
            double nx = sdy * mz - sdz * my;
            double ny = sdz * mx - sdx * mz;
            double nz = sdx * my - sdy * mx;
            double nlen = nx * nx + ny * ny + nz * nz;
            // A segment pointing straight at the viewer has no side vector and is skipped.
            if (!(nlen > 1.0e-10)) {
                continue;
            }
            // Scales the side vector to radius / 2, so the quad is radius wide.
            double k = radius * 0.5 / Math.sqrt(nlen);
            nx *= k;
            ny *= k;
            nz *= k;
            consumer.addVertex((float) (ax0 - nx), (float) (ay0 - ny), (float) (az0 - nz))
                .setUv(0.0F, v0).setColor(cr, cg, cb, ca);
            consumer.addVertex((float) (ax0 + nx), (float) (ay0 + ny), (float) (az0 + nz))
                .setUv(1.0F, v0).setColor(cr, cg, cb, ca);
            consumer.addVertex((float) (bx0 + nx), (float) (by0 + ny), (float) (bz0 + nz))
                .setUv(1.0F, v1).setColor(cr, cg, cb, ca);
            consumer.addVertex((float) (bx0 - nx), (float) (by0 - ny), (float) (bz0 - nz))
                .setUv(0.0F, v1).setColor(cr, cg, cb, ca);
        }
    }
}
