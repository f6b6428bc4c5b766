package io.github.priteto.createlanterns.client.title;

import java.util.HashMap;
import java.util.Map;

/**
 * A world's ground, one byte per cell, on the six square faces of a cube
 * that is pushed out onto the sphere.
 */
public final class PlanetMap {

    private PlanetMap() {
    }

    /** The cube's faces. */
    public static final int FACES = 6;

    /** The face pointing down. */
    public static final int BOTTOM = 3;

    /** Each face's centre on the unit cube. */
    static final double[][] CENTRES = {
            {0.5, 0, 0}, {-0.5, 0, 0}, {0, 0.5, 0}, {0, -0.5, 0}, {0, 0, 0.5}, {0, 0, -0.5}
    };

    /** Each face's direction of increasing u. */
    static final double[][] ACROSS = {
            {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {-1, 0, 0}
    };

    /** Each face's direction of increasing v. */
    static final double[][] UP = {
            {0, 1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {0, 1, 0}, {0, 1, 0}
    };

    /** The rasters made so far, keyed by world and resolution, so each is made once. */
    private static final Map<String, byte[]> MADE = new HashMap<>();

    /** This world's six faces at this resolution, made once and kept. */
    public static synchronized byte[] of(Homeworld world, int res) {
        // The key is name and resolution, e.g. "oa:64". The map is a plain HashMap, hence the
        // lock. Every caller receives the same array.
        return MADE.computeIfAbsent(world.world() + ":" + res, key -> make(world, res));
    }

    static byte[] make(Homeworld world, int res) {
        // Six faces of res by res cells: at res 64 that is 24,576 bytes.
        byte[] raster = new byte[FACES * res * res];
        for (int face = 0; face < FACES; face++) {
            for (int j = 0; j < res; j++) {
                for (int i = 0; i < res; i++) {
                    // Samples cell centres. At res 4, u runs -0.375, -0.125, 0.125, 0.375, so no
                    // sample sits on a cube edge.
                    double u = (i + 0.5) / res - 0.5;
                    double v = (j + 0.5) / res - 0.5;
                    double[] dir = point(face, u, v);
                    double shade = height(world.seed(), dir[0], dir[1], dir[2]);
                    // Stored as a byte, so indices above 127 read back negative unless masked.
                    raster[index(face, i, j, res)] = (byte) world.groundIndex(shade);
                }
            }
        }
        return raster;
    }

    /** The raster written as it is ordered: faces, then their rows, then the row. */
    public static int index(int face, int u, int v, int res) {
        // Face 1, u 2, v 3, res 4 gives (4 + 3) * 4 + 2 = 30.
        return (face * res + v) * res + u;
    }

    /** The cube's point at u, v across a face, each running from -0.5 to 0.5. */
    public static double[] point(int face, double u, double v) {
        // The point lies on the cube, not the sphere. height normalises it, so its length does not
        // matter there.
        double[] c = CENTRES[face];
        double[] a = ACROSS[face];
        double[] up = UP[face];
        return new double[] {
                c[0] + u * a[0] + v * up[0],
                c[1] + u * a[1] + v * up[1],
                c[2] + u * a[2] + v * up[2]
        };
    }

    /**
     * The point on the orbit's artwork for u, v across a face. Every face reads
     * it flipped vertically except the bottom, which reads it turned.
     */
    public static double[] orbitUv(int face, double u, double v) {
        // Both results run 0..1 for u and v in -0.5..0.5.
        return face == BOTTOM
                ? new double[] {0.5 + v, 0.5 + u}
                : new double[] {0.5 + u, 0.5 - v};
    }

    /** The largest power of two no bigger than the limit or either side, or zero if nothing fits. */
    public static int side(int width, int height, int max) {
        // 300 by 200 with a limit of 256 gives 200, then 128. A zero or negative side gives 0.
        int fits = Math.min(max, Math.min(width, height));
        return fits < 1 ? 0 : Integer.highestOneBit(fits);
    }

    /**
     * The orbit's artwork, {@code side x side} from whatever size it had.
     * Area-averaged: each pixel is the mean of every channel over the block of
     * pixels it covers.
     */
    public static int[] shrink(int[] pixels, int width, int height, int side) {
        int[] out = new int[side * side];
        for (int y = 0; y < side; y++) {
            int y0 = y * height / side;
            // Integer division sets the block bounds. The max keeps every block at least one pixel
            // wide, so count is never zero.
            int y1 = Math.max(y0 + 1, (y + 1) * height / side);
            for (int x = 0; x < side; x++) {
                int x0 = x * width / side;
                int x1 = Math.max(x0 + 1, (x + 1) * width / side);
                // Long sums, so large blocks cannot overflow a channel total.
                long r = 0, g = 0, b = 0, a = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        int argb = pixels[yy * width + xx];
                        b += argb & 0xff;
                        g += (argb >> 8) & 0xff;
                        r += (argb >> 16) & 0xff;
                        // An unsigned shift, because alpha sits in the sign bit.
                        a += argb >>> 24;
                    }
                }
                long count = (long) (y1 - y0) * (x1 - x0);
                // Each mean is truncated, not rounded: 1 and 2 average to 1.
                out[y * side + x] = (int) (r / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count) | (int) (a / count) << 24;
            }
        }
        return out;
    }

    /** The pixel value met most often, the first to reach that count on a tie. */
    public static int commonest(int[] pixels) {
        // An empty array returns 0.
        Map<Integer, Integer> seen = new HashMap<>();
        int best = 0;
        int bestCount = 0;
        for (int argb : pixels) {
            int count = seen.merge(argb, 1, Integer::sum);
            if (count > bestCount) {
                bestCount = count;
                best = argb;
            }
        }
        return best;
    }

    /** Whether anything at all is there: an orbit with every pixel clear is an orbit we have not got. */
    public static boolean seen(int[] pixels) {
        for (int argb : pixels) {
            if ((argb >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    /** A tint, from what it says as a colour: ABGR to RGB. */
    public static int rgb(int abgr) {
        // 0xFF112233 becomes 0x332211; alpha is dropped.
        return ((abgr & 0xff) << 16) | (((abgr >> 8) & 0xff) << 8) | ((abgr >> 16) & 0xff);
    }

    /**
     * Relief at a point on the sphere, in {@code 0..1}: two octaves of noise,
     * stretched about the middle.
     */
    public static double height(int seed, double x, double y, double z) {
        // Points from point() always have one component at ±0.5, so len is never zero.
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;

        // Different offsets and scales keep the two octaves from sampling the same lattice.
        double broad = noise(seed, x * 1.7 + 7, y * 1.7 + 3, z * 1.7 + 5);
        double fine = noise(seed, x * 4.0 + 1, y * 4.0 + 9, z * 4.0 + 2);
        double relief = 0.75 * broad + 0.25 * fine;

        // Relief arrives bunched near half; stretch it.
        relief = (relief - 0.5) * 1.6 + 0.5;

        // Relief 0.9 stretches to 1.14 and is clamped to 1.
        return Math.clamp(relief, 0, 1);
    }

    /** Trilinearly interpolated hashed noise, in {@code 0..1}. */
    static double noise(int seed, double x, double y, double z) {
        // Floor, not a cast, so negative coordinates (reachable in the fine octave) pick the lower
        // lattice point.
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);

        double c00 = lerp(fx, hash(seed, x0, y0, z0), hash(seed, x0 + 1, y0, z0));
        double c10 = lerp(fx, hash(seed, x0, y0 + 1, z0), hash(seed, x0 + 1, y0 + 1, z0));
        double c01 = lerp(fx, hash(seed, x0, y0, z0 + 1), hash(seed, x0 + 1, y0, z0 + 1));
        double c11 = lerp(fx, hash(seed, x0, y0 + 1, z0 + 1), hash(seed, x0 + 1, y0 + 1, z0 + 1));
        return lerp(fz, lerp(fy, c00, c10), lerp(fy, c01, c11));
    }

    public static double hash(int seed, int x, int y, int z) {
        // int arithmetic wraps, which the mixing relies on. The same seed and lattice point always
        // give the same value.
        int h = seed * 0x27d4eb2d;
        h ^= x * 0x165667b1;
        h ^= y * 0x5bd1e995;
        h ^= z * 0x1b873593;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        // The top 24 bits over 2^24 give a value in [0, 1).
        return (h >>> 8) / (double) (1 << 24);
    }

    private static double smooth(double t) {
        // Smoothstep: slope zero at 0 and 1, so cells join without creases. t = 0.25 gives
        // 0.15625.
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }
}
