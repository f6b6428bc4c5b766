package io.github.priteto.createlanterns.client.render;

import net.minecraft.util.Mth;

/**
 * Decides which pixels of a suit texture glow, by how close their hue is to
 * the light's, and finds a texture's main colour.
 */
public final class SuitGlow {

    /** Hue distance, in degrees, at and past which a pixel does not glow. */
    private static final float HUE_NONE = 45f;

    /** Hue distance, in degrees, within which a pixel glows fully. */
    private static final float HUE_FULL = 20f;

    /** Value at or below which a pixel does not glow. */
    private static final float VALUE_NONE = 0.2f;

    /** Value at or above which a pixel glows fully. */
    private static final float VALUE_FULL = 0.55f;

    /** Saturation below which a colour counts as grey. */
    private static final float GREY = 0.2f;

    /** Saturation is multiplied by this, capped at 1, in the glow weight. */
    private static final float SATURATION_GAIN = 1.5f;

    /** Width of a hue bin in degrees. */
    private static final int HUE_BIN = 360 / 36;

    private SuitGlow() {}

    /**
     * How much a pixel glows for a light colour, from 0 to 1: by hue distance,
     * value and saturation. Transparent and grey pixels, and grey lights, give 0.
     */
    public static float weight(int argb, int light) {
        // Fully transparent pixels never glow.
        if (argb >>> 24 == 0) return 0;
        float[] pixel = hsv(argb);
        float[] own = hsv(light);
        // A grey light or pixel has no hue worth comparing.
        if (own[1] < GREY || pixel[1] < GREY) return 0;

        // Hue distance the short way round the circle.
        float apart = Math.abs(pixel[0] - own[0]);
        // 350° against 10° is 340° one way and 20° the other.
        apart = Math.min(apart, 360f - apart);
        // 1 within 20°, 0 from 45°, 0.5 at 32.5°.
        float hue = 1f - smoothstep(HUE_FULL, HUE_NONE, apart);

        float value = smoothstep(VALUE_NONE, VALUE_FULL, pixel[2]);
        // Saturation from 2/3 up gives the full factor; 0.4 gives 0.6.
        return hue * value * Math.min(1f, pixel[1] * SATURATION_GAIN);
    }

    /**
     * The colour with its alpha scaled by the weight, clamped to 0-1, and the
     * colour channels premultiplied by that alpha.
     */
    public static int premultiply(int argb, float weight) {
        // a runs 0-1. Full alpha at weight 0.5 gives a = 0.5, so red 200 becomes 100 and alpha
        // 127.5 rounds to 128.
        float a = (argb >>> 24) / 255f * Mth.clamp(weight, 0f, 1f);
        int r = Math.round((argb >> 16 & 0xFF) * a);
        int g = Math.round((argb >> 8 & 0xFF) * a);
        int b = Math.round((argb & 0xFF) * a);
        return Math.round(a * 255f) << 24 | r << 16 | g << 8 | b;
    }

    /**
     * The most common hue among the coloured pixels, weighted by saturation and
     * value, as a colour at full saturation and value; 0 when there is none.
     */
    public static int findMainColour(int[] pixels) {
        // 36 bins of 10 degrees.
        float[] bins = new float[360 / HUE_BIN];
        for (int argb : pixels) {
            if (argb >>> 24 == 0) continue;
            float[] hsv = hsv(argb);
            if (hsv[1] < GREY || hsv[2] < GREY) continue;
            // The min keeps a hue that rounds to exactly 360 in the last bin.
            bins[Math.min(bins.length - 1, (int) (hsv[0] / HUE_BIN))] += hsv[1] * hsv[2];
        }

        // Each bin counts with half of its neighbours.
        int best = -1;
        float most = 0;
        for (int i = 0; i < bins.length; i++) {
            // Neighbours wrap, so bin 0 draws on bins 35 and 1. Strict > keeps the lowest bin on a
            // tie; with no coloured pixels best stays -1.
            float near = bins[i] + 0.5f * (bins[(i + 1) % bins.length]
                    + bins[(i + bins.length - 1) % bins.length]);
            if (near > most) {
                most = near;
                best = i;
            }
        }
        // hsvToRgb takes the hue as a share of a full turn.
        return best < 0 ? 0 : Mth.hsvToRgb((best + 0.5f) * HUE_BIN / 360f, 1f, 1f);
    }

    /** Hue in degrees, saturation 0-1, value 0-1. */
    static float[] hsv(int argb) {
        float r = (argb >> 16 & 0xFF) / 255f;
        float g = (argb >> 8 & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float range = max - min;

        float hue = 0;
        if (range > 0) {
            // Float % keeps the sign, so hues with red largest can come out negative and are
            // brought back below.
            if (max == r) hue = 60f * (((g - b) / range) % 6f);
            else if (max == g) hue = 60f * ((b - r) / range + 2f);
            else hue = 60f * ((r - g) / range + 4f);
        }
        if (hue < 0) hue += 360f;
        // Black gets saturation 0 instead of a division by zero.
        return new float[] {hue, max == 0 ? 0 : range / max, max};
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // Needs edge0 and edge1 to differ; every call here passes them in rising order.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
