package io.github.priteto.createlanterns.power;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.ConstructSettings;
import io.github.priteto.createlanterns.config.GripSettings;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * WILLPOWER: the bearer's strength of will, 0–100. The scalings here
 * (part budget, focus capacity, formation speed, grip and hurl) are driven
 * by the {@linkplain #progress fraction of max}.
 */
public final class Willpower {
    /**
     * Also the range the profile codec and setWillpower clamp to.
     */
    public static final float MAX = 100.0f;

    /** Load past this fraction of capacity reads as strain. */
    public static final float STRAIN_THRESHOLD = 0.85f;

    private Willpower() {
    }

    /** Effective max simultaneous parts. */
    public static int maxParts(final float will) {
        return maxParts(will, 0);
    }

    /** Effective max parts: linear in willpower plus the {@linkplain LanternProfile#grown grown} grain, capped. */
    public static int maxParts(final float will, final int grown) {
        final ConstructSettings cons = GLConfig.SERVER.constructs();
        // Hard ceiling of 16384 whatever the config says.
        final int cap = Math.min(16384, cons.maxConstructParts());
        // With baseParts 8 and partsPerWill 2, will 50 and grown 3 give 8 + 100 + 3 = 111.
        // Negative grown adds nothing.
        return Math.min(cap, cons.baseParts() + Math.round(Math.clamp(will, 0.0f, MAX) * cons.partsPerWill())
            + Math.max(0, grown));
    }

    /** Fraction of max willpower in {@code [0, 1]}. */
    public static float progress(final float will) {
        return Math.clamp(will / MAX, 0.0f, 1.0f);
    }

    /** Focus capacity available to the single active preset. */
    public static float focusCapacity(final float will) {
        // Ranges from 2.5 at zero to 10 at max; will 50 gives 6.25.
        return 2.5f + 7.5f * progress(will);
    }

    /** Placement-time efficiency scalar in {@code [0.7, 1.25]}. */
    public static float efficiency(final float will) {
        // sqrt front-loads the change: will 25 gives progress 0.25, sqrt 0.5, result 0.975.
        return 1.25f - 0.55f * (float) Math.sqrt(progress(will));
    }

    /** Formation-speed multiplier: 0.8× at zero, 1.6× at max. */
    public static float formationSpeed(final float will) {
        return 0.8f + 0.8f * progress(will);
    }

    /** Recovery-rate multiplier: 0.12 at zero, 0.4 at max. */
    public static float resolveRecovery(final float will) {
        return 0.12f + 0.28f * progress(will);
    }

    /** Fragility multiplier: 1.4 at zero, 0.6 at max. */
    public static float resolveFragility(final float will) {
        return 1.4f - 0.8f * progress(will);
    }

    /** Present load over focus capacity. */
    public static float strain(final float load,
                               final float will) {
        // The divisor is at least 2.5, so this never divides by zero. Load 5 at will 50 gives 0.8,
        // just under STRAIN_THRESHOLD.
        return load / focusCapacity(will);
    }

    /** Grip strength: {@link #lift} between the new-bearer and master values by willpower,
     *  {@link GripSettings#strength}-scaled. */
    public static float gripStrength(final float will) {
        final GripSettings grip = GLConfig.SERVER.grip();
        return lift(grip.liftNewBearer(), grip.liftMaster(), progress(will))
            * grip.strength();
    }

    /**
     * Geometric interpolation between the untrained and master floors.
     */
    public static float lift(final float untrained,
                             final float master,
                             final float progress) {
        // The 0.001 floor keeps the ratio and pow defined for zero or negative config values.
        // Untrained 1, master 4 at progress 0.5 gives 2.
        return (float) (Math.max(untrained, 0.001f)
            * Math.pow(
            Math.max(master, 0.001f) / Math.max(untrained, 0.001f),
            Math.clamp(progress, 0.0f, 1.0f)
        ));
    }

    /**
     * Grip hold reach: 24 at zero will up to 64 at max,
     * {@linkplain GripSettings#reach config-scaled}.
     */
    public static float gripReach(final float will) {
        return (24.0f + 40.0f * progress(will)) * GLConfig.SERVER.grip().reach();
    }

    /** Hurl release speed, [16, 36] by will, config-scaled. */
    public static float hurlSpeed(final float will) {
        return (16.0f + 20.0f * progress(will)) * GLConfig.SERVER.grip().hurlSpeed();
    }

    /**
     * Ticks a new formation burst takes to place every part:
     * 15 ticks at zero will down to 8 ticks at max, clamped to [6, 20].
     */
    public static int activationTicks(final float will) {
        // 12 / 0.8 = 15 and 12 / 1.6 = 7.5, which rounds to 8. The clamp doesn't bind within the
        // current speed range.
        return Math.clamp(Math.round(12.0f / formationSpeed(will)), 6, 20);
    }

    // ---- ranks (journal flavor) -------------------------------------------

    /**
     * The titled thresholds of WILLPOWER, one per 20 points.
     */
    public enum Rank {
        WAVERING, STEADY, RESOLUTE, UNWAVERING, INDOMITABLE;

        public Component displayName() {
            // Locale.ROOT keeps the translation key independent of the system locale.
            return Component.translatable("willpower.createlanterns.rank." + this.name().toLowerCase(Locale.ROOT));
        }
    }

    public static Rank rank(final float will) {
        // Negative values land on WAVERING, values over 100 on INDOMITABLE, and NaN fails every
        // test and lands on INDOMITABLE.
        if (will < 20.0f) return Rank.WAVERING;
        if (will < 40.0f) return Rank.STEADY;
        if (will < 60.0f) return Rank.RESOLUTE;
        if (will < 80.0f) return Rank.UNWAVERING;
        return Rank.INDOMITABLE;
    }

}
