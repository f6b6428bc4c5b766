package io.github.priteto.createlanterns.ring;

/**
 * The reckoning of straining a grip beyond its safe load.
 *
 * <p>Breaking is gradual rather than instant: load past {@link
 * #STRAIN_START_LOAD} of the holding force, or the body trailing far behind,
 * builds strain, and strain past {@link #SLIP_START_STRAIN} accrues slip each
 * tick. Easing off lets slip recover before it completes; keeping on loses hold
 * capacity progressively, then lets go. Pure (no Minecraft types).
 */
public final class GripStrain {
    /** Load fraction at which strain starts rising. */
    public static final float STRAIN_START_LOAD = 0.40f;

    /** Trail (metres) where strain starts rising. */
    public static final float TRAIL_STRAIN_START = 1.5f;
    /** Trail (metres) at which trail strain is full. */
    public static final float TRAIL_STRAIN_FULL = 10f;

    /** Strain level that starts counting toward slip. */
    public static final float SLIP_START_STRAIN = 0.80f;
    /** Ticks of sustained highest strain to go from full hold to lost. */
    public static final int SLIP_TICKS = 40;

    /** Slip shed per tick while strain stays below the slip threshold. */
    private static final float RECOVER = 0.05f;
    /** Slip added per unit of resolve lost in one tick, at high strain. */
    private static final float JOLT = 0.8f;
    /** At full slip, how much hold capacity is lost before it lets go entirely. */
    private static final float MAX_HOLD_LOSS = 0.40f;

    /** Change in a quantized value that warrants a resend. */
    private static final int SHOW_THRESHOLD = 8;

    /** Minimum ticks between unforced sends. */
    private static final int MIN_SEND_TICKS = 2;

    private float strain;
    private float slip;

    /** Resolve seen last tick; NaN until the first tick. */
    private float lastResolve = Float.NaN;

    /** Last grip load recorded, never negative. */
    private float load;

    /** The load that maps to the top of the wire byte in {@link #quantizeLoad}. */
    public static final float MAX_SENT_LOAD = 2f;

    /**
     * One hold tick's strain.
     *
     * @param load       grip load as a fraction of the hold, so 1.0 = right at
     *                   the limit (this may exceed 1)
     * @param trail      how far the body lags behind, in metres
     * @param resolve    the wearer's resolve; low resolve adds strain
     * @param energy     the power level; low or empty adds strain
     * @return this tick's strain in {@code 0..1}
     */
    public static float strain(double load, double trail, float resolve,
                               EnergyLevel energy) {
        // A load of 0.7 gives smoothstep(0.5) = 0.5, so l = 0.425. A load of 1.5 gives 0.85 + 0.15
        // × 0.5 = 0.925.
        float l = 0.85f * smoothstep(STRAIN_START_LOAD, 1f, (float) load)
                + 0.15f * clamp01((float) load - 1f); // pulling past the limit builds harder
        // A trail of 10 m or more scores a full 1.0.
        float t = 0.8f * smoothstep(TRAIL_STRAIN_START, TRAIL_STRAIN_FULL, (float) trail)
                + (trail >= TRAIL_STRAIN_FULL ? 0.2f : 0f);
        // The resolve and energy term adds on top of the larger of load and trail, so it can push
        // the sum to the 1.0 cap.
        float resolveTerm = 0.35f * (1f - clamp01(resolve))
                + (energy == EnergyLevel.CRITICAL || energy == EnergyLevel.DEPLETED ? 0.25f
                : energy == EnergyLevel.LOW ? 0.1f : 0f);
        return clamp01(Math.max(l, t) + resolveTerm);
    }

    /** Advances slip by one tick; true once the grip is lost. */
    public boolean tick(float strain, float resolve) {
        this.strain = strain;
        // On the first tick, lastResolve equals resolve, so no drop is seen.
        if (Float.isNaN(lastResolve)) lastResolve = resolve;
        // A sudden drop in resolve adds slip in proportion to its size, but
        // only once the hold is already tight.
        slip += JOLT * Math.max(0f, lastResolve - resolve) * smoothstep(0.3f, 0.8f, strain);
        lastResolve = resolve;
        // At strain 1.0, slip gains 0.025 per tick and is lost after 40 ticks; at 0.9 it gains
        // half that. At 0.8 or below, slip sheds 0.05 per tick, so full slip clears in 20 ticks.
        slip += strain > SLIP_START_STRAIN ? (strain - SLIP_START_STRAIN) / (1f - SLIP_START_STRAIN) / SLIP_TICKS
                : -RECOVER;
        slip = clamp01(slip);
        // The bar sits a hair below 1 so that summed float increments still count as complete.
        return slip >= 0.9999f;
    }

    public float load() { return load; }

    /** Records the current load, clamped to be non-negative. */
    public void load(double load) { this.load = (float) Math.max(0, load); }

    /** Fraction of the hold capacity still available (1 = full). */
    public float hold() { return 1f - MAX_HOLD_LOSS * slip; }

    public float strain() { return strain; }
    public float slip() { return slip; }

    /** As {@link #tell(int, int, int, int, int, int, long, boolean)} without load. */
    public static boolean tell(int toldStrain, int toldSlip, int strain, int slip,
                               long since, boolean forced) {
        // Both load arguments are 0, so load never triggers a send here.
        return tell(toldStrain, toldSlip, 0, strain, slip, 0, since, forced);
    }

    /**
     * Whether quantized strain, slip and load are worth sending to an observer
     * that was last told the {@code told} values {@code since} ticks ago. A
     * negative told value means the observer was never told.
     */
    public static boolean tell(int toldStrain, int toldSlip, int toldLoad,
                               int strain, int slip, int load, long since, boolean forced) {
        // Forced sends, or an observer that was never told, always send, even with no change.
        if (forced || toldStrain < 0 || toldSlip < 0) return true;
        if (strain == toldStrain && slip == toldSlip && load == toldLoad) return false;
        // A change still waits at least MIN_SEND_TICKS since the last send.
        if (since < MIN_SEND_TICKS) return false;
        // Settling to zero and a completed slip are always told.
        if (strain == 0 && slip == 0 && load == toldLoad || slip == 255) return true;
        return Math.abs(strain - toldStrain) >= SHOW_THRESHOLD
                || Math.abs(slip - toldSlip) >= SHOW_THRESHOLD
                || Math.abs(load - toldLoad) >= SHOW_THRESHOLD;
    }

    public static int quantizeLoad(float load) {
        // A load of 2 maps to 255 and a load of 1 to 128; anything above 2 saturates.
        return quantize(load / MAX_SENT_LOAD);
    }

    /** Maps {@code 0..1} onto a byte {@code 0..255}. */
    public static int quantize(float value) {
        return Math.round(clamp01(value) * 255f);
    }

    private static float smoothstep(float from, float to, float value) {
        // Callers must pass from < to; equal bounds would divide by zero.
        float t = clamp01((value - from) / (to - from));
        return t * t * (3f - 2f * t);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }
}
