package io.github.priteto.createlanterns.ring;

/**
 * How much charge is left, in terms a player can act on.
 *
 * <p>Levels are judged as a fraction of capacity; against a draw per second,
 * charge that will not last {@link #WARNING_SECONDS} is critical as well.</p>
 */
public enum EnergyLevel {

    /** Plenty left. Say nothing. */
    NORMAL,

    /** At or below a fifth. */
    LOW,

    /**
     * At or below a twentieth, or too little to last the warning time at the
     * given draw.
     */
    CRITICAL,

    /** None left. */
    DEPLETED;

    /** At or below this, low warning (as a fraction of capacity). */
    public static final float LOW_THRESHOLD = 0.20f;

    /** At or below this, critical warning. */
    public static final float CRITICAL_THRESHOLD = 0.05f;

    /** Seconds of draw that the remaining charge must cover to avoid a critical warning. */
    public static final float WARNING_SECONDS = 20.0f;

    /** Like {@link #of(float, float)}, but critical when the charge won't last the warning time. */
    public static EnergyLevel of(float energy, float capacity, float perSecond) {
        EnergyLevel level = of(energy, capacity);
        // The draw test can only raise NORMAL or LOW to CRITICAL, never lower a level. For
        // example, 300 charge at 20 per second lasts 15 seconds, which is under 20, so it is
        // critical. A draw of zero or less never triggers it.
        return (level == NORMAL || level == LOW)
                && energy < perSecond * WARNING_SECONDS ? CRITICAL : level;
    }

    /** Classifies by the fraction of capacity alone. */
    public static EnergyLevel of(float energy, float capacity) {
        // Zero capacity counts as depleted, which also keeps the division below from dividing by
        // zero.
        if (energy <= 0.0f || capacity <= 0.0f) {
            return DEPLETED;
        }
        float fraction = energy / capacity;
        // Critical is tested first because any fraction at or below 0.05 is also at or below 0.20.
        if (fraction <= CRITICAL_THRESHOLD) return CRITICAL;
        if (fraction <= LOW_THRESHOLD) return LOW;
        return NORMAL;
    }

    public boolean isWarning() {
        return this != NORMAL;
    }
}
