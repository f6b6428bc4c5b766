/*
 * Resolves beam light indices to colours and blends several of them into one. Index 0 is the plain
 * laser, index k from 1 up reads entry k-1 of the BANDS registry, and -1 (MIXED) marks a blended
 * result. `of` and `light` convert between a Spectrum and its index by matching the registry id
 * path to the spectrum's name. `shade` bundles an index with its RGB and dark flag. `blend` and
 * `mix` combine colours in HSV through the private `hsv` and `rgb` converters, averaging hue as a
 * weighted vector so that hues on either side of 0° don't average to the far side of the wheel.
 */
package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class BeamLights {

    public static final int LASER = 0;
    public static final int MIXED = -1;

    /**
     * Chroma at or above this gives a colour full weight in the hue average, and below it the
     * weight falls off linearly: chroma 0.2 counts half, and a grey counts nothing.
     */
    public static final double FULL_COLOUR = 0.4;

    /**
     * Relative threshold under which a summed hue vector counts as cancelled. It is scaled by the
     * total weight, and floored so that a zero weight still gives a positive bound.
     */
    private static final double CANCELLED = 1.0E-6;

    private BeamLights() {}

    /**
     * One contribution to a blend: a light index and how strongly it counts. `blend` skips picks
     * whose pull is not positive and finite.
     */
    public record Pick(int light, float pull) {}

    /**
     * A resolved colour: `rgb` is a 24-bit value, and `light` is a registry index, LASER, or MIXED
     * for blends.
     */
    public record Shade(int light, int rgb, boolean dark) {

        public static final Shade LASER = new Shade(BeamLights.LASER, 0x47FFFA, false);

        public boolean mixed() {
            return light == MIXED;
        }
    }

    private record Hsv(double hue, double saturation, double value, double colour) {}

    /**
     * The extra slot is the laser at index 0, so with three bands the valid indices are 0 to 3.
     */
    public static int count() {
        return GLRegistries.BANDS.size() + 1;
    }

    public static boolean valid(int light) {
        return 0 <= light && light < count();
    }

    /**
     * Linear scan in registry order, where the first id path equal to the spectrum's name wins.
     * Null and unmatched spectra both map to LASER.
     */
    public static int of(@Nullable Spectrum spectrum) {
        if (spectrum == null) return LASER;
        for (int index = 0; index < GLRegistries.BANDS.size(); index++) {
            if (GLRegistries.BANDS.get(index).getId().getPath().equals(spectrum.name())) return index + 1;
        }
        return LASER;
    }

    /**
     * Gives null for LASER, MIXED and anything out of range, so callers fall back to laser values.
     */
    public static @Nullable Spectrum light(int light) {
        return 0 < light && light < count() ? GLRegistries.BANDS.get(light - 1).get() : null;
    }

    public static int rgb(int light) {
        Spectrum spectrum = light(light);
        // The top byte of the spectrum's colour is masked off, leaving only RGB.
        return spectrum == null ? 0x47FFFA : spectrum.hardLight() & 0x00FFFFFF;
    }

    public static boolean dark(int light) {
        Spectrum spectrum = light(light);
        return spectrum != null && spectrum.dark();
    }

    public static Shade shade(int light) {
        // Negative indices, MIXED among them, and out-of-range ones all collapse to the laser
        // shade.
        if (light <= LASER || !valid(light)) return Shade.LASER;
        return new Shade(light, rgb(light), dark(light));
    }

    public static Shade shade(@Nullable Spectrum spectrum) {
        return shade(of(spectrum));
    }

    /**
     * Mixes the picks by pull: hues are averaged as vectors on the colour wheel, weighted by how
     * colourful each one is, while saturation and value are plain weighted averages.
     */
    public static Shade blend(List<Pick> picks) {
        int shared = LASER;
        boolean same = true;
        boolean any = false;

        double pull = 0, dark = 0;
        double xHue = 0, zHue = 0, wHue = 0;
        double saturation = 0, brightness = 0;
        double best = -1, bestHue = 0;
        for (Pick pick : picks) {
            if (pick == null || pick.pull() <= 0 || !Float.isFinite(pick.pull())) continue;
            // An invalid index counts as the laser instead of being dropped, so its pull still
            // weighs in.
            int light = valid(pick.light()) ? pick.light() : LASER;
            if (!any) shared = light;
            else if (light != shared) same = false;
            any = true;
            double held = pick.pull();
            Hsv hsv = hsv(rgb(light));
            // Hue weight is pull times colourfulness: pull 2 at chroma 0.2 gives 2 × 0.5 = 1, so
            // dull colours barely steer the hue.
            double weight = held * Math.min(1, hsv.colour() / FULL_COLOUR);
            double hue = Math.toRadians(hsv.hue());
            xHue += weight * Math.cos(hue);
            zHue += weight * Math.sin(hue);
            wHue += weight;
            saturation += held * hsv.saturation();
            brightness += held * hsv.value();
            pull += held;
            if (dark(light)) dark += held;
            // Remembers the hue of the heaviest pick for when the vectors cancel.
            if (weight > best) { best = weight; bestHue = hsv.hue(); }
        }
        if (!any) return Shade.LASER;
        // When every counted pick has the same light, that light's own shade comes back unchanged,
        // with no HSV round trip and no MIXED marker.
        if (same) return shade(shared);

        // When the hue vectors cancel out, fall back to the most colourful pick's hue.
        double hue = Math.hypot(xHue, zHue) > CANCELLED * Math.max(wHue, CANCELLED)
                ? Math.toDegrees(Math.atan2(zHue, xHue))
                : bestHue;
        // Dark when at least half the pull is dark: one dark pick and one light pick of equal pull
        // give 2 ≥ 2, so the blend is dark.
        return new Shade(MIXED,
                rgb(hue, saturation / pull, brightness / pull),
                dark * 2 >= pull);
    }

    /**
     * Interpolates from one RGB colour to another with the same weighted hue-vector rule as
     * `blend`. Saturation and value are interpolated linearly. The negated test sends NaN as well
     * as values of 0 or below to `from`.
     */
    public static int mix(int from, int to, float toward) {
        if (!(toward > 0)) return from & 0x00FFFFFF;
        if (toward >= 1) return to & 0x00FFFFFF;
        Hsv one = hsv(from);
        Hsv two = hsv(to);
        double a = (1 - toward) * Math.min(1, one.colour() / FULL_COLOUR);
        double b = toward * Math.min(1, two.colour() / FULL_COLOUR);
        double x = a * Math.cos(Math.toRadians(one.hue())) + b * Math.cos(Math.toRadians(two.hue()));
        double z = a * Math.sin(Math.toRadians(one.hue())) + b * Math.sin(Math.toRadians(two.hue()));
        // On a tie after cancellation (a == b), the first colour's hue is kept.
        double hue = Math.hypot(x, z) > CANCELLED * Math.max(a + b, CANCELLED)
                ? Math.toDegrees(Math.atan2(z, x))
                : (a >= b ? one.hue() : two.hue());
        return rgb(hue,
                one.saturation() + (two.saturation() - one.saturation()) * toward,
                one.value() + (two.value() - one.value()) * toward);
    }

    /**
     * Standard RGB-to-HSV, also returning the chroma (max − min) that callers use as hue weight. A
     * grey has chroma 0, so it gets hue 0 and saturation 0.
     */
    private static Hsv hsv(int rgb) {
        double r = ((rgb >> 16) & 0xFF) / 255.0;
        double g = ((rgb >> 8) & 0xFF) / 255.0;
        double b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double colour = max - min;
        double hue = colour <= 0 ? 0
                : max == r ? (g - b) / colour
                : max == g ? (b - r) / colour + 2
                : (r - g) / colour + 4;
        hue *= 60;
        // The red sector's (g − b)/chroma term goes negative for hues just below 360°, so it is
        // wrapped into [0, 360).
        if (hue < 0) hue += 360;
        return new Hsv(hue, max > 0 ? colour / max : 0, max, colour);
    }

    private static int rgb(double hue, double saturation, double value) {
        // Normalises any hue, including the negative values `atan2` produces, to a sector position
        // in [0, 6): −90° becomes 270°, which gives 4.5.
        double turn = (hue % 360 + 360) % 360 / 60;
        double c = Math.clamp(value, 0, 1) * Math.clamp(saturation, 0, 1);
        double x = c * (1 - Math.abs(turn % 2 - 1));
        double m = Math.clamp(value, 0, 1) - c;
        double r, g, b;
        // Capping at 5 keeps the sector index within the six cases.
        switch ((int) Math.min(5, Math.floor(turn))) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        return (channel(r + m) << 16) | (channel(g + m) << 8) | channel(b + m);
    }

    private static int channel(double amount) {
        // Clamps to [0, 1] before scaling, so rounding overshoot can't spill into a neighbouring
        // channel.
        return (int) Math.round(Math.clamp(amount, 0, 1) * 255);
    }
}
