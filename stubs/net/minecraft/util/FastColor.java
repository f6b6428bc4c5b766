// Stand-in for Minecraft's FastColor: packing and unpacking of ARGB/ABGR ints.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c >> 16 & 0xFF; }

        public static int green(int c) { return c >> 8 & 0xFF; }

        public static int blue(int c) { return c & 0xFF; }

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

        public static int color(int r, int g, int b) { return color(255, r, g, b); }

        public static int color(int alpha, int rgb) { return alpha << 24 | rgb & 0xFFFFFF; }

        public static int opaque(int c) { return c | 0xFF000000; }

        public static int transparent(int c) { return c & 0x00FFFFFF; }

        public static int multiply(int a, int b) {
            return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
        }

        public static int lerp(float t, int a, int b) {
            return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)), Mth.lerpInt(t, green(a), green(b)),
                    Mth.lerpInt(t, blue(a), blue(b)));
        }

        public static int colorFromFloat(float a, float r, float g, float b) {
            return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
        }
    }

    public static final class ABGR32 {
        private ABGR32() {
        }

        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c & 0xFF; }

        public static int green(int c) { return c >> 8 & 0xFF; }

        public static int blue(int c) { return c >> 16 & 0xFF; }

        public static int color(int a, int b, int g, int r) { return a << 24 | b << 16 | g << 8 | r; }

        public static int fromArgb32(int c) { return c & 0xFF00FF00 | (c & 0xFF0000) >> 16 | (c & 0xFF) << 16; }
    }
}
