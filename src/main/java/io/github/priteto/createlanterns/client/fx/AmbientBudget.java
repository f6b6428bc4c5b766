package io.github.priteto.createlanterns.client.fx;

/**
 * The arithmetic that keeps ambient effects from growing without bound with a construct's size or count.
 */
final class AmbientBudget {
    private AmbientBudget() {}

    /** Beyond this distance nothing ambient is emitted; the rate fades linearly to zero towards it. */
    static final double REACH = 48.0;

    /** The most emissions one construct gets per call. */
    static final int MAX_PER_CONSTRUCT = 3;

    /** Face count above which the emission rate stops growing. */
    static final float MAX_FACES = 600f;

    /**
     * Whole emissions due now: {@code perSecond} times the capped face count over 20 ticks, scaled by density and
     * by nearness, and halved while {@code stilled}. The fractional remainder carries over in {@code carry[0]}, so
     * slow rates still emit over time.
     */
    static int countEmissions(float perSecond, float faces, float density, double distance, boolean stilled, double[] carry) {
        // Returns before touching carry, so a construct out of reach keeps its fraction rather
        // than building one up.
        if (distance >= REACH) return 0;
        // Example: 0.1 per second, 100 faces, density 1, distance 24 gives 0.1·100/20·1·0.5 =
        // 0.25, one emission every fourth call.
        double wanted = perSecond * Math.min(faces, MAX_FACES) / 20.0 * density * (1.0 - distance / REACH)
                * (stilled ? 0.5 : 1.0);
        carry[0] += wanted;
        int due = (int) Math.floor(carry[0]);
        // This keeps carry in [0, 1) for non-negative rates; any emissions cut off by the cap
        // below are lost, not carried.
        carry[0] -= due;
        return Math.min(due, MAX_PER_CONSTRUCT);
    }

    /** Surface of a box of the given size, in block faces. */
    static float faces(int dx, int dy, int dz) {
        // Float casts keep large boxes from overflowing int. Example: 2×3×4 gives 2·(6+12+8) = 52.
        return 2f * (dx * (float) dy + dy * (float) dz + dz * (float) dx);
    }
}
