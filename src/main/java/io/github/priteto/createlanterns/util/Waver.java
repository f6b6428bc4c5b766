package io.github.priteto.createlanterns.util;

/**
 * Turns steadiness into what a lantern shows: breathing as it weakens, flicker below wavering,
 * bursts of displaced and dropped motes below flickering, and the tremble of a blow or fear on top.
 *
 * <p>Deterministic per lantern (each lantern's own seed), so a lantern looks the same to every viewer.
 * Pure math, nothing from Minecraft: values in, {@link Sample} out.
 */
public final class Waver {
    /** No shudder. */
    public static final int NONE = 0;
    /** A blow's shudder. */
    public static final int BLOW = 1;
    /** A fear shudder. */
    public static final int FEAR = 2;

    /** How long a blow's shudder lasts, in ticks. */
    public static final int BLOW_TICKS = 16;
    /** How long a fear shudder lasts, in ticks — slower than the blow. */
    public static final int FEAR_TICKS = 40;

    /** A flicker's length and the window one falls in, plain and gentle. */
    private static final int FLICKER_TICKS = 2;
    private static final int FLICKER_WINDOW_TICKS = 10;
    private static final int GENTLE_FLICKER_TICKS = 6;
    private static final int GENTLE_FLICKER_WINDOW_TICKS = 20;

    /** Bursts are rolled once per this many ticks, never per frame. */
    private static final int BURST_TICKS = 3;

    /** The blow strength above which a fresh blow forces a burst. */
    public static final float BLOW_BURST_THRESHOLD = 0.25f;

    /**
     * Everything the lantern shows at one moment: the brightness and alpha it is drawn at, how
     * unsteady it reads, whether a burst is on for this {@code step}, the burst's displaced and
     * dropped chances and its reach, and the tremble offset {@code tx,ty,tz}.
     */
    public record Sample(float brightness, float alpha, float unsteady, boolean burst, int step,
                         float displaced, float dropped,
                         float reach, float tx, float ty, float tz) {
        public static final Sample STEADY = new Sample(1, 1, 0, false, 0, 0, 0, 0, 0, 0, 0);

        public boolean isTrembling() {
            // Exact zero test: the offsets stay exactly 0 unless a shudder envelope is live.
            return tx != 0 || ty != 0 || tz != 0;
        }
    }

    private Waver() {
    }

    /**
     * A shudder's strength {@code sinceShudder} ticks in: a blow decays exponentially over
     * {@link #BLOW_TICKS}, fear swells and fades over {@link #FEAR_TICKS}.
     */
    public static float envelope(int kind, float strength, double sinceShudder) {
        // Negative time, no strength or an unknown kind gives 0.
        if (sinceShudder < 0 || strength <= 0) return 0;
        // e^(-t/4) leaves 37% at 4 ticks and about 1.8% at 16, then cuts to 0.
        if (kind == BLOW) return sinceShudder > BLOW_TICKS ? 0 : (float) (strength * Math.exp(-sinceShudder / 4));
        // 0 at the start, full strength at 20 ticks, 0 again at 40.
        if (kind == FEAR) return sinceShudder > FEAR_TICKS ? 0 : (float) (strength * Math.sin(Math.PI * sinceShudder / FEAR_TICKS));
        return 0;
    }

    /** Whether the mote at {@code pos} drops out in this sample's burst. */
    public static boolean dropped(long seed, Sample sample, long pos) {
        // Each roll has its own salt, so drop and displacement are separate draws for one mote.
        // The step keeps the answer fixed for BURST_TICKS ticks.
        return sample.burst() && unit(seed ^ pos, 0xD7L, sample.step()) < sample.dropped();
    }

    /**
     * Writes {@code pos}'s displacement (blocks, along one seeded axis with a seeded sign) into
     * {@code out} and reports whether the mote moved at all; {@code out} is left alone otherwise.
     */
    public static boolean displaced(long seed, Sample sample, long pos, float[] out) {
        if (!sample.burst() || unit(seed ^ pos, 0xA3L, sample.step()) >= sample.displaced()) return false;
        // Between 30% and 100% of reach.
        float magnitude = sample.reach() * (0.3f + 0.7f * unit(seed ^ pos, 0xA4L, sample.step()));
        float sign = unit(seed ^ pos, 0xA5L, sample.step()) < 0.5f ? -1 : 1;
        // unit() is below 1, so axis is 0, 1 or 2.
        int axis = (int) (unit(seed ^ pos, 0xA6L, sample.step()) * 3);
        out[0] = axis == 0 ? magnitude * sign : 0;
        out[1] = axis == 1 ? magnitude * sign : 0;
        out[2] = axis == 2 ? magnitude * sign : 0;
        return true;
    }

    /** A seeded scale between 0.15 and 0.85 for this sample's step. */
    public static float tear(long seed, Sample sample) {
        return 0.15f + 0.7f * unit(seed, 0x7EL, sample.step());
    }

    /**
     * What the lantern shows at {@code time} (ticks), from its {@code target} and faded {@code shown}
     * steadiness and any shudder of {@code kind} and {@code strength} {@code sinceShudder} ticks ago.
     */
    public static Sample sample(float target, float shown, int kind, float strength,
                                 double sinceShudder, double time, long seed,
                                 boolean gentle, float effectScale) {
        float brightness = 1, alpha = 1;

        // Breathing over the faded steadiness: a smooth three-sine waveform, deeper as it weakens
        float w = clamp01((Steadiness.Band.STEADY.from - shown)
                / (Steadiness.Band.STEADY.from - Steadiness.Band.FLICKERING.from));
        // w is 0 at shown ≥ 0.75 and 1 at ≤ 0.20; a shown of 0.475 gives 0.5.
        if (w > 0) {
            // Ticks to seconds.
            double t = time / 20.0;
            float breath = (float) (0.5 * Math.sin(t * 2.1 + phase(seed, 1))
                    + 0.3 * Math.sin(t * 5.3 + phase(seed, 2))
                    + 0.2 * Math.sin(t * 13.7 + phase(seed, 3)));
            // The sine weights sum to 1, so breath is in -1..1 and out in 0..1.
            float out = 0.5f + 0.5f * breath;
            // smoothstep eases the depth in over the first 0.15 of w. At w = 1, brightness swings
            // between 0.75 and 0.38.
            float depth = (0.12f + 0.25f * w) * smoothstep(0.0f, 0.15f, w);
            brightness = 1.0f - 0.25f * w - depth * out;
            alpha = 1.0f - 0.2f * w * out;
        }

        // Flicker below WAVERING: a short dip at a seeded offset within each window
        float f = clamp01((Steadiness.Band.WAVERING.from - target) / Steadiness.Band.WAVERING.from);
        // f is 0 at target ≥ 0.45 and 1 at target 0.
        if (f > 0) {
            int lasts = gentle ? GENTLE_FLICKER_TICKS : FLICKER_TICKS;
            int every = gentle ? GENTLE_FLICKER_WINDOW_TICKS : FLICKER_WINDOW_TICKS;
            // The window index seeds the rolls, so each window draws once and every frame in it
            // agrees.
            long window = (long) Math.floor(time / every);
            double into = time - (double) window * every;
            // The start is in 0..every/2 - lasts. Plain gives 0..3, so the dip ends by tick 5;
            // gentle gives 0..4, ending by tick 10.
            double start = Math.floor(unit(seed, 18, window) * (every / 2 - lasts + 1));
            // The chance of a dip runs from 0.15 just under WAVERING to 0.75 at 0.
            if (into >= start && into < start + lasts && unit(seed, 17, window) < 0.15f + 0.6f * f) {
                brightness *= gentle ? 0.6f : 0.2f;
                alpha *= gentle ? 0.85f : 0.55f;
            }
        }

        // Bursts below FLICKERING, rolled once per BURST_TICKS
        float g = clamp01((Steadiness.Band.FLICKERING.from - target) / Steadiness.Band.FLICKERING.from);
        // g is 0 at target ≥ 0.20 and 1 at 0. step holds a burst for BURST_TICKS ticks and is
        // carried in Sample so the mote rolls match it.
        int step = (int) Math.floor(time / BURST_TICKS);
        // The burst chance runs from 0.08 to 0.50, halved when gentle.
        boolean burst = g > 0 && unit(seed, 90, step) < (0.08f + 0.42f * g) * (gentle ? 0.5f : 1.0f);
        float displaced = 0, dropped = 0, reach = 0;
        if (burst) {
            displaced = 0.03f + 0.12f * g;
            dropped = 0.02f + 0.08f * g;
            reach = 0.4f * g * effectScale * (gentle ? 0.5f : 1.0f);
        }

        // Shudder tremble; fear also dims, a fresh strong blow forces a burst
        float tx = 0, ty = 0, tz = 0;
        float envelope = envelope(kind, strength, sinceShudder);
        if (envelope > 0) {
            boolean fear = kind == FEAR;
            double hz = fear ? 15.0 : 9.0;
            float amplitude = (fear ? 0.035f : 0.1f) * envelope * effectScale;
            double angle = sinceShudder / 20.0 * hz * Math.PI * 2.0;
            tx = (float) (amplitude * Math.sin(angle + phase(seed, 4)));
            ty = (float) (amplitude * 0.5 * Math.sin(angle * 1.3 + phase(seed, 5)));
            tz = (float) (amplitude * Math.sin(angle * 0.9 + phase(seed, 6)));
            if (fear) {
                brightness *= 1.0f - 0.4f * envelope;
                alpha *= 1.0f - 0.25f * envelope;
            } else if (sinceShudder < 3.0 && strength > BLOW_BURST_THRESHOLD) {
                burst = true;
                // max, so a forced burst never weakens one already rolled.
                displaced = Math.max(displaced, 0.06f + 0.1f * strength);
                dropped = Math.max(dropped, 0.02f * strength);
                reach = Math.max(reach, 0.25f * strength * effectScale);
            }
        }

        // Gentle reports no unsteadiness; breathing counts at 0.8.
        float unsteady = gentle ? 0 : clamp01(Math.max(w * 0.8f, Math.max(f, g)));
        return new Sample(clamp01(brightness), clamp01(alpha), unsteady, burst, step, displaced, dropped, reach,
                tx, ty, tz);
    }

    /** A deterministic unit value in {@code [0, 1)} for (seed, salt, {@code beat}). Not random: the same inputs always yield the same value. */
    static float unit(long seed, long salt, long beat) {
        long h = seed ^ (salt * 0x9E3779B97F4A7C15L) ^ (beat * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 24 bits over 2^24 are exact in a float, so the result is never 1.
        return (h >>> 40) / 16_777_216.0f;
    }

    private static float smoothstep(float from, float to, float value) {
        // Needs from ≠ to.
        float t = clamp01((value - from) / (to - from));
        return t * t * (3.0f - 2.0f * t);
    }

    /** A deterministic phase, identical for all viewers of a lantern (the lantern's own hash). */
    private static double phase(long seed, long salt) {
        // The fixed beat keeps the phase constant over time.
        return unit(seed, salt, 0x77) * Math.PI * 2.0;
    }

    private static float clamp01(float value) {
        return value < 0 ? 0 : Math.min(value, 1);
    }
}
