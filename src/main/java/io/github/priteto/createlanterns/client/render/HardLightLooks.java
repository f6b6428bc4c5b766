package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The formulas that turn a {@link Spectrum.Look} and game time into how hard light glows: the
 * breath, the heartbeat and the dips, plus the uniforms pushed to the hologram shaders.
 */
public final class HardLightLooks {
    /** One Minecraft day, in seconds. */
    private static final double DAY_SECONDS = 20.0 * 60.0;
    /** How long a dip lasts, in seconds. */
    static final double DIP_SECONDS = 0.16;
    /** The range the pulse is clamped to. */
    static final float MIN_BRIGHTNESS = 0.6f;
    static final float MAX_BRIGHTNESS = 1.3f;
    /** The up direction. */
    public static final Vector3fc UP = new Vector3f(0, 1, 0);

    /** What was drawn for a construct this frame. */
    public record Drawn(Spectrum.Pattern pattern, float strength, float packAlpha) {}

    /** Per frame, construct to what was drawn for it; cleared at the start of each frame. */
    private static final Map<UUID, Drawn> DRAWN = new HashMap<>();

    /** A look that replaces every band's own look while set. */
    @Nullable
    private static Spectrum.Look override;

    /** How much a full surge raises the pulse. */
    public static final float SURGE = 0.3f;

    private HardLightLooks() {}

    /** Seconds into the current game day. */
    public static double seconds(long gameTime, float partialTick) {
        // A day is 24000 ticks, so this runs from 0 up to just below DAY_SECONDS and restarts at
        // each new day. Example: tick 24500 with a partial tick of 0.5 gives 500.5 / 20 = 25.025
        // s.
        return ((gameTime % 24000L) + partialTick) / 20.0;
    }

    /** Seconds into the current game day of the client's level; zero with no level. */
    public static double seconds() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level the time is frozen at zero, so the pulse holds one value.
        return level == null
            ? 0 : seconds(level.getGameTime(), mc.getTimer().getGameTimeDeltaPartialTick(false));
    }

    /** The heartbeat shape at a phase: two gaussian beats, lub and then the weaker dub (0.6 of it). */
    public static float heart(double phase) {
        // Only the fractional phase counts. Lub peaks near 1 at 0.08, where the dub term is
        // negligible, and dub peaks at 0.6 at 0.30.
        double f = phase - Math.floor(phase);
        double lub = Math.exp(-square((f - 0.08) / 0.045));
        double dub = 0.6 * Math.exp(-square((f - 0.30) / 0.050));
        return (float) (lub + dub);
    }

    /**
     * The brightness multiplier at a time in seconds: the breath (sine or heartbeat, its depth
     * halved when calm) times the dips (off when calm). Always within
     * [{@link #MIN_BRIGHTNESS}, {@link #MAX_BRIGHTNESS}].
     */
    public static float pulse(Spectrum.Look look, double seconds, boolean calm) {
        float depth = calm ? look.breath() * 0.5f : look.breath();
        // With heart shape the breath runs from 1 − 0.4 × depth to about 1 + 0.6 × depth; depth
        // 0.5 gives 0.8 to 1.3. The sine runs from 1 − depth to 1 + depth.
        double breath =
            look.heart()
                ? 1.0 - 0.40 * depth + depth * heart(seconds * look.breathHz())
                : 1.0 + depth * Math.sin(2.0 * Math.PI * look.breathHz() * seconds);
        // The dip seed is the pattern's ordinal, so bands sharing a pattern dip at the same
        // moments.
        double dip = calm || look.dips() <= 0 ? 0 : look.dipDepth() * dip(seconds, look.dips(), look.pattern().ordinal());
        // The clamp comes after the dip, so a deep dip bottoms out at MIN_BRIGHTNESS.
        return (float) Math.clamp(breath * (1.0 - dip), MIN_BRIGHTNESS, MAX_BRIGHTNESS);
    }

    /**
     * The dip at a time: time is cut into slots of {@code 1 / each} seconds; a seeded share of the
     * slots holds one dip of {@link #DIP_SECONDS} at a seeded start, shaped as a squared sine.
     */
    static double dip(double seconds, float each, long seed) {
        // The caller must pass each > 0; pulse only calls this when dips are above zero.
        double slotLength = 1.0 / each;
        long slot = (long) Math.floor(seconds * each);
        // Slots hashing above 0.7, about 30% of them, have no dip.
        if (unit(seed, slot) > 0.7) return 0; // some slots pass without a dip
        // A different seed makes the start independent of the skip test. Example: each = 0.5 gives
        // 2 s slots and a start within the first 1.84 s. When slots are shorter than a dip, it
        // starts at the slot's start and is cut off at the next slot.
        double start = slot * slotLength + unit(seed ^ 0x9e3779b97f4a7c15L, slot) * Math.max(0, slotLength - DIP_SECONDS);
        double k = (seconds - start) / DIP_SECONDS;
        // k runs over (0,1) across the dip, and the squared sine peaks at 1 halfway.
        if (k <= 0 || k >= 1) return 0;
        return square(Math.sin(Math.PI * k));
    }

    /** A seed and slot hashed to [0,1). */
    private static double unit(long seed, long slot) {
        // Seed and slot are mixed by multiplies and xor-shifts with 64-bit wraparound. The top 53
        // bits then become a double in [0,1).
        long h = seed * 0x9E3779B97F4A7C15L + slot * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        h ^= h >>> 32;
        return (h >>> 11) * 0x1p-53;
    }

    /**
     * True when the light should be calm: the hide-lightning-flashes option or minimal effects.
     */
    public static boolean calm() {
        Minecraft mc = Minecraft.getInstance();
        // Calm turns the dips off and halves the breath's depth.
        return mc.options.hideLightningFlash().get()
                || GLConfig.CLIENT.effects() == GLConfig.EffectsLevel.MINIMAL;
    }

    /**
     * Pushes a band's look to a hologram shader: pattern, style, edge, seams, pulse, up direction,
     * pass and whether the geometry is spatial. Does nothing without a shader.
     */
    public static void apply(
        @Nullable ShaderInstance shader, Spectrum band, float designing, Vector3fc up, boolean depthPass, boolean spatial) {
        apply(shader, band, designing, up, depthPass, spatial, 0);
    }

    /**
     * As {@link #apply}, with a {@code surge} that raises the pulse by up to 30%.
     */
    public static void apply(
        @Nullable ShaderInstance shader,
            Spectrum band,
            float designing,
            Vector3fc up,
            boolean depthPass,
            boolean spatial,
            float surge) {
        if (shader == null) return;
        // While an override is set, every band is drawn with it.
        Spectrum.Look look = look(band);
        shader.safeGetUniform("HoloPattern").set(look.pattern().ordinal());
        shader.safeGetUniform("HoloStyle").set(look.cells(), look.speed(), strength(look, designing), opacity(look));
        shader.safeGetUniform("HoloEdge").set(look.edgeWidth(), look.edgeSoft(), look.edgeJag(), look.prism());
        shader.safeGetUniform("HoloSeams").set(look.seams());
        // The surge is applied after the clamp, so HoloPulse can pass MAX_BRIGHTNESS: 1.3 × 1.3 =
        // 1.69 at full surge.
        shader.safeGetUniform("HoloPulse").set(pulse(look, seconds(), calm()) * (1f + 0.3f * surge));
        shader.safeGetUniform("HoloUp").set(up.x(), up.y(), up.z());
        // HoloPass is 0 for the depth pass and 1 otherwise.
        shader.safeGetUniform("HoloPass").set(depthPass ? 0f : 1f);
        shader.safeGetUniform("HoloSpatial").set(spatial ? 1f : 0f);
    }

    /** The look to draw a band with: the override when one is set, else the band's own. */
    public static Spectrum.Look look(Spectrum band) {
        return override != null ? override : band.look();
    }

    /** The opacity drawn: the look's opacity scaled by the hologram opacity setting. */
    public static float opacity(Spectrum.Look look) {
        // The setting scales the look's opacity as is, so the result can go above 1; tintAlpha
        // caps what it produces.
        return look.opacity() * GLConfig.CLIENT.settings().hologramOpacity();
    }

    /** The look's strength, down to half as {@code designing} goes to 1. */
    public static float strength(Spectrum.Look look, float designing) {
        // designing is clamped first; 0.5 gives three quarters of the look's strength.
        return look.strength() * (1f - 0.5f * Math.clamp(designing, 0, 1));
    }

    /**
     * Clears what was drawn in the last frame.
     */
    public static void beginFrame() {
        // This must run at the start of each frame, or lastDrawn reports what a construct drew in
        // an earlier frame.
        DRAWN.clear();
    }

    /**
     * Records what was drawn for a construct this frame.
     */
    public static void drawn(UUID construct, Spectrum.Pattern pattern, float strength, float packAlpha) {
        DRAWN.put(construct, new Drawn(pattern, strength, packAlpha));
    }

    /** What was drawn for a construct this frame, or null when nothing was. */
    @Nullable
    public static Drawn lastDrawn(UUID construct) {
        return DRAWN.get(construct);
    }

    /** Sets (or clears with null) the look that replaces every band's own. */
    public static void override(@Nullable Spectrum.Look look) {
        override = look;
    }

    private static double square(double value) {
        return value * value;
    }
}
