package io.github.priteto.createlanterns.util;

import org.jetbrains.annotations.Nullable;

/**
 * Steadiness is one number a lantern's light is measured by: 1 fully steady, 0 giving out.
 * Three inputs, combined in {@link #of}: will, reserve on hand, and how hard the work is.
 *
 * <p>Pure math, nothing from Minecraft. Synced as one quantized byte ({@link #quantize}).
 */
public final class Steadiness {
    /** How far past a band's boundary steadiness must go before the band changes. */
    public static final float HYSTERESIS = 0.03f;

    /** Bands by steadiness, steadiest first; each band starts at {@link #from} and runs up to the one above. */
    public enum Band {
        STEADY(0.75f),
        WAVERING(0.45f),
        FLICKERING(0.20f),
        FAILING(Float.NEGATIVE_INFINITY);

        /** The constants, factored once so id lookups don't clone the array per call. */
        private static final Band[] VALUES = values();

        /** Where the band begins. */
        public final float from;

        Band(float from) {
            this.from = from;
        }

        /** By ordinal, out-of-range falling back to {@link #STEADY}. */
        public static Band byOrdinal(int ordinal) {
            // Used for synced ordinals, so a bad value reads as STEADY instead of throwing.
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : STEADY;
        }
    }

    private Steadiness() {
    }

    /**
     * Steadiness from resolve, energy fraction and strain: the lesser of will and charge,
     * quieted by strain once it passes 0.85.
     */
    public static float of(float resolve, float energyFraction, float strain) {
        // A resolve of 0.05 gives 0 and 0.8 gives 1; 0.425 gives 0.5.
        float will = clamp01((resolve - 0.05f) / 0.75f);
        // Charge is full from 30% energy up; 0.15 gives 0.5.
        float charge = clamp01(energyFraction / 0.3f);
        // Full while unstrained, then falling as far as 0.7
        float labour = strain <= 0.85f ? 1 : 1 - 0.3f * clamp01((strain - 0.85f) / 0.65f);
        return Math.min(will, charge) * labour;
    }

    /**
     * The band at this steadiness, with hysteresis against edge-chatter: the band it arrived with
     * is kept until steadiness clears the boundary by {@link #HYSTERESIS}.
     *
     * @param was the recorded band; {@code null} for a caller without history
     */
    public static Band band(float steadiness, @Nullable Band was) {
        Band plain = plain(steadiness);
        if (was == null || plain == was) return plain;
        if (plain.ordinal() < was.ordinal()) {
            // Rising a band demands clearing the floor of the band
            // above what was
            return steadiness >= Band.VALUES[was.ordinal() - 1].from + HYSTERESIS ? plain : was;
        }
        // Dropping a band needs steadiness below what was's floor
        return steadiness < was.from - HYSTERESIS ? plain : was;
    }

    /** The band by the boundaries alone, with no hysteresis. */
    private static Band plain(float steadiness) {
        // VALUES runs steadiest first, so the first band whose floor is met is the highest.
        // FAILING catches everything except NaN.
        for (Band band : Band.VALUES) if (steadiness >= band.from) return band;
        return Band.FAILING;
    }

    /** Steadiness into the synced byte (clamped). */
    public static byte quantize(float steadiness) {
        // 0.5 gives 127.5, which rounds to 128. Values past 127 wrap negative in the byte cast,
        // and dequantize's & 0xFF undoes that.
        return (byte) Math.round(clamp01(steadiness) * 255f);
    }

    /** The synced byte back into 0..1. */
    public static float dequantize(byte value) {
        return (value & 0xFF) / 255f;
    }

    private static float clamp01(float value) {
        return value < 0 ? 0 : Math.min(value, 1);
    }
}
