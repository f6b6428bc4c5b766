package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;

/**
 * The palette and the quantisation behind the pixel-art look.
 *
 * <ul>
 *   <li>a body tone per spectrum, shaded for dark spectra;</li>
 *   <li>a hot rim tone, for dark spectra {@link #ash the ash}, lifted toward white;</li>
 *   <li>alpha is {@linkplain #stepped stepped} to quarters, and coordinates are {@linkplain #snapped snapped} to whole texels.</li>
 * </ul>
 */
public final class PixelArt {
    /** The pixel grid: 1/16 of a block. */
    public static final float TEXEL = 0.0625F;
    /** Alpha steps. */
    public static final int STEPS = 4;

    private static final int WHITE = 0xFFFFFF;
    /** How far the ash and hot tones are lifted toward white. */
    private static final float ASH_LIFT = 0.3F, HOT_LIFT = 0.55F;
    /** How much of the ash {@link #dimAsh} mixes into the darkness. */
    private static final float DIM_ASH = 0.25F;

    /**
     * -1 marks a value not yet computed. Once set, the value is kept for the rest of the run.
     */
    private static int ash = -1, darkness = -1;

    private PixelArt() {}

    public static boolean on() {
        return GLConfig.CLIENT.settings().pixelArt();
    }

    /** The flat body tone for a spectrum: its shaded colour if dark, otherwise its primary. */
    public static int body(Spectrum light) {
        return light.dark() ? BeamRenderer.Colours.of(light).shaded() : light.palette().primary();
    }

    /** The hot tone for a spectrum: its palette's hot colour, or the ash if dark. */
    public static int rim(Spectrum light) {
        return light.dark() ? ash(light) : light.palette().hot();
    }

    /**
     * The same tones for colours with no spectrum behind them.
     */
    public static int body(BeamRenderer.Colours colours) {
        return colours.dark() ? colours.shaded() : colours.body();
    }

    public static int rim(BeamRenderer.Colours colours) {
        return colours.dark() ? LaserBeam.toward(colours.lit(), WHITE, ASH_LIFT) : colours.hot();
    }

    /** A dark spectrum's hot tone: its lit colour, lifted toward white. */
    public static int ash(Spectrum light) {
        return LaserBeam.toward(BeamRenderer.Colours.of(light).lit(), WHITE, ASH_LIFT);
    }

    /** The ash of the black spectrum, computed once. */
    public static int ash() {
        // Changes to the black spectrum after the first call are not picked up.
        if (ash < 0) ash = ash(GLRegistries.BLACK.get());
        return ash;
    }

    /** The body tone of the black spectrum, computed once. */
    public static int darkness() {
        if (darkness < 0) darkness = body(GLRegistries.BLACK.get());
        return darkness;
    }

    /** The black spectrum's {@link #darkness} moved {@link #DIM_ASH} of the way toward its {@link #ash}. */
    public static int dimAsh() {
        // dimAsh is not cached itself, but both of its inputs are.
        return LaserBeam.toward(darkness(), ash(), DIM_ASH);
    }

    /** The hot tone for a colour: lifted toward white. */
    public static int hot(int rgb) {
        return LaserBeam.toward(rgb, WHITE, HOT_LIFT);
    }

    /** Alpha rounded up to {@link #STEPS} steps; near-zero alpha becomes zero. */
    public static float stepped(float alpha) {
        // Alpha at or below 0.004 gives nothing, while anything above it shows at least one step,
        // 0.25.
        if (alpha <= 0.004F) return 0F;
        // Alpha rounds up: 0.3 × 4 = 1.2 becomes 2, so 0.5. The min keeps anything above 1 at 1.
        return Math.min(1F, (float) Math.ceil(alpha * STEPS) / STEPS);
    }

    /** Snap a coordinate to the nearest texel. */
    public static double snapped(double at) {
        // Halves round upward. 0.09 is 1.44 texels and becomes 0.0625; -0.03125, half a texel
        // below zero, becomes 0.
        return Math.floor(at / TEXEL + 0.5D) * TEXEL;
    }

    /** Round a length to whole texels, at least one. */
    public static float texels(float length) {
        // 0.02 is 0.32 texels, which rounds to 0 and is raised to one, giving 0.0625. 0.1 is 1.6
        // texels, giving 0.125.
        return Math.max(1F, Math.round(length / TEXEL)) * TEXEL;
    }
}
