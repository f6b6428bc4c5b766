package io.github.priteto.createlanterns.battery;

/**
 * Conversion helpers for the Liquid Charge battery.
 */
public final class LiquidCharge {
    /** Charge stored per millibucket. */
    public static final float CHARGE_PER_MB = 10f;

    private LiquidCharge() {
    }

    /**
     * @return how much of {@code offered} fits into the remaining reservoir capacity
     */
    public static int takes(float reservoir, float capacity, int offered) {
        // freeCharge is charge, not millibuckets. Dividing by CHARGE_PER_MB
        // turns it into millibuckets.
        float freeCharge = capacity - reservoir;
        if (offered <= 0 || freeCharge <= 0)
            return 0;

        // Only whole millibuckets are taken: 25 charge free takes 2 mb. The 1e-4 stops float error
        // such as 29.99998 from dropping 3 to 2.
        return (int) Math.min(offered, Math.floor(freeCharge / CHARGE_PER_MB + 1e-4));
    }
}
