// Stand-in for Minecraft's Mth: plain float/double maths helpers (java.lang.Math based, no lookup tables).
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    private Mth() {
    }

    public static float sin(float v) { return (float) Math.sin(v); }

    public static float sin(double v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static long lfloor(double v) { return (long) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static long ceilLong(double v) { return (long) Math.ceil(v); }

    public static float abs(float v) { return Math.abs(v); }

    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }

    public static float clampedLerp(float a, float b, float t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }

    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }

    public static int floorDiv(int a, int b) { return Math.floorDiv(a, b); }

    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }

    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }

    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }

    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }

    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }

    public static int wrapDegrees(int deg) {
        int r = deg % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static float wrapDegrees(float deg) {
        float r = deg % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }

    public static double wrapDegrees(double deg) {
        double r = deg % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }

    public static float rotateIfNecessary(float rot, float target, float max) {
        float d = degreesDifference(rot, target);
        float c = clamp(d, -max, max);
        return target - c;
    }

    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    public static float approachDegrees(float value, float target, float step) {
        float d = degreesDifference(value, target);
        return approach(value, value + d, step);
    }

    public static int getInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int smallestEncompassingPowerOfTwo(int v) {
        int i = v - 1;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        return i + 1;
    }

    public static boolean isPowerOfTwo(int v) { return v != 0 && (v & v - 1) == 0; }

    public static float frac(float v) { return v - floor(v); }

    public static double frac(double v) { return v - lfloor(v); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static float invSqrt(float v) { return 1.0F / (float) Math.sqrt(v); }

    public static double invSqrt(double v) { return 1.0 / Math.sqrt(v); }

    /**
     * Computes an exact value through Math.cbrt, whereas Minecraft uses a bit-level estimate
     * refined by Newton steps, so results differ slightly.
     */
    public static float fastInvCubeRoot(float v) { return (float) (1.0 / Math.cbrt(v)); }

    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6.0F) % 6;
        float f = h * 6.0F - (float) Math.floor(h * 6.0F);
        float p = v * (1.0F - s), q = v * (1.0F - f * s), t = v * (1.0F - (1.0F - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            // Handles sector 5 and also any negative sector, which a hue of -1/6 or below yields
            // (for example -0.2 gives -1.2, truncated to -1); Minecraft matches sectors 0 to 5
            // explicitly and throws on any other.
            default -> { r = v; g = p; b = q; }
        }
        return clamp((int) (r * 255.0F), 0, 255) << 16 | clamp((int) (g * 255.0F), 0, 255) << 8 | clamp((int) (b * 255.0F), 0, 255);
    }

    public static int hsvToArgb(float h, float s, float v, int alpha) { return alpha << 24 | hsvToRgb(h, s, v); }

    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }

    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static double lerp2(double tx, double ty, double a, double b, double c, double d) {
        return lerp(ty, lerp(tx, a, b), lerp(tx, c, d));
    }

    public static int lerpInt(float t, int a, int b) { return a + floor(t * (float) (b - a)); }

    public static int lerpDiscrete(float t, int a, int b) {
        int d = b - a;
        return a + floor(t * (float) (d - 1)) + (t > 0.0F ? 1 : 0);
    }

    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }

    public static float map(float v, float a0, float a1, float b0, float b1) { return lerp(inverseLerp(v, a0, a1), b0, b1); }

    public static double map(double v, double a0, double a1, double b0, double b1) { return lerp(inverseLerp(v, a0, a1), b0, b1); }

    public static double clampedMap(double v, double a0, double a1, double b0, double b1) {
        return clampedLerp(b0, b1, inverseLerp(v, a0, a1));
    }

    public static float clampedMap(float v, float a0, float a1, float b0, float b1) {
        return clampedLerp(b0, b1, inverseLerp(v, a0, a1));
    }

    public static double smoothstep(double t) { return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }

    public static int sign(double v) { return v == 0.0 ? 0 : v > 0.0 ? 1 : -1; }

    public static float square(float v) { return v * v; }

    public static double square(double v) { return v * v; }

    public static int square(int v) { return v * v; }

    public static long square(long v) { return v * v; }

    public static double lengthSquared(double x, double y) { return x * x + y * y; }

    public static double length(double x, double y) { return Math.sqrt(lengthSquared(x, y)); }

    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }

    public static double length(double x, double y, double z) { return Math.sqrt(lengthSquared(x, y, z)); }

    public static int quantize(double v, int step) { return floor(v / step) * step; }

    public static int randomBetweenInclusive(RandomSource r, int min, int max) { return r.nextInt(max - min + 1) + min; }

    public static float randomBetween(RandomSource r, float min, float max) { return r.nextFloat() * (max - min) + min; }

    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }

    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }

    public static float normal(RandomSource r, float mean, float dev) { return mean + (float) r.nextGaussian() * dev; }

    public static int murmurHash3Mixer(int v) {
        v ^= v >>> 16;
        v *= -2048144789;
        v ^= v >>> 13;
        v *= -1028477387;
        return v ^ v >>> 16;
    }

    public static long getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public static java.util.UUID createInsecureUUID(RandomSource r) {
        long a = r.nextLong() & -61441L | 16384L;
        long b = r.nextLong() & 4611686018427387903L | Long.MIN_VALUE;
        return new java.util.UUID(a, b);
    }
}
