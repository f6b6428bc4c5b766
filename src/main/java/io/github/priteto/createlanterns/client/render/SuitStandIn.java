package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in suit art for lights that have none of their own.
 *
 * <p>A light listed in the table borrows another light's sheet. Greyscale
 * sheets are recoloured along a light's palette: luminance picks the place
 * on the palette's ramp, so the tint keeps where the light falls.
 */
public final class SuitStandIn {
    private static final Map<String, String> BORROWED = Map.of(
            "ultraviolet", "violet",
            "gold", "yellow");

    /** The ramp stops the brightness is placed along, dimmest to brightest. */
    private static final float[] STOPS = {0f, 0.15f, 0.5f, 0.85f, 1f};

    private SuitStandIn() {}

    /** The light whose sheet stands in for this one, or null where none is listed. */
    @Nullable
    public static String borrows(String light) {
        return BORROWED.get(light);
    }

    /**
     * Paints a greyscale suit sheet in a light's colours: where the grey is
     * dark the sheet reads the ramp's abyss and shadow, where it is bright it
     * reads the primary, with the hot colour at the very top. Alpha is kept,
     * and clear pixels stay clear.
     */
    public static int[] recolour(int[] pixels, Spectrum.Palette palette) {
        int[] ramp = {
            palette.abyss(), palette.shadow(), palette.secondary(),
            palette.primary(), palette.hot()
        };
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            // Fully clear pixels are skipped, so their slot stays 0 in the fresh output array and
            // the pixel stays clear.
            if (argb >>> 24 == 0) {
                continue;
            }
            float brightness = brightness(argb);
            // Only the source alpha is kept. The colour comes wholly from the ramp, so any tint in
            // the source is lost.
            out[i] = (argb & 0xFF000000) | along(ramp, brightness);
        }
        return out;
    }

    /** Luma of the pixel's colour, 0 to 1. */
    static float brightness(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // The weights sum to 1, so white gives exactly 1 and black gives 0.
        return (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
    }

    static int along(int[] ramp, float brightness) {
        // STOPS and the ramp must have the same length, five, so each stop i matches ramp[i].
        if (brightness <= STOPS[0]) {
            return ramp[0];
        }
        for (int i = 1; i < STOPS.length; i++) {
            if (brightness <= STOPS[i]) {
                // For brightness 0.3, between stops 0.15 and 0.5, t = 0.15 / 0.35 ≈ 0.43, which
                // mixes shadow towards secondary.
                float t = (brightness - STOPS[i - 1]) / (STOPS[i] - STOPS[i - 1]);
                return Spectrum.Palette.mix(ramp[i - 1], ramp[i], t);
            }
        }
        // Reached only above the last stop. Luma never exceeds 1, so this is a guard.
        return ramp[ramp.length - 1];
    }
}
