package io.github.priteto.createlanterns.calling;

/**
 * The curve the Wreck goes down: a straight slope at the Wreck's pitch, bent by a squared term
 * so that over {@link #back} it falls {@link #drop}, with an arclength table for moving along it
 * at a steadily rising speed.
 */
public final class Descent {
    /** Slope of the unbent line, from the Wreck's pitch. */
    private static final double SLOPE = Math.tan(Wreck.PITCH);
    /**
     * The arclength table has STEPS segments, so it holds STEPS + 1 entries.
     */
    private final static int STEPS = 256;

    public static final double START_SPEED = 2.2D, END_SPEED = 4.2D;
    public final static Descent FULL = new Descent(150D, 200D);

    /** Horizontal length of the curve, at least 1. */
    public final double back;
    /** How far the curve falls over its length. */
    public final double drop;

    /**
     * The squared term added to reach the drop; never negative, so the curve is never flatter
     * than the unbent slope.
     */
    private final double bend;
    /** {@link #lengths}[i] is the arclength to back coordinate i·back/STEPS. */
    private final double[] lengths = new double[STEPS + 1];

    public Descent(final double back, final double drop) {
        // A minimum of 1 keeps the division in bend finite.
        this.back = Math.max(1D, back);
        this.drop = drop;
        // This makes height(back) equal drop. If the straight slope already falls farther than
        // drop, bend is 0 and the curve ends lower than drop.
        this.bend = Math.max(0D, (drop - this.back * SLOPE) / (this.back * this.back));
        for (int i = 1; i <= STEPS; i++) {
            final double b0 = this.back * (i - 1) / STEPS, b1 = this.back * i / STEPS;
            // Each segment is a straight chord, so the table runs slightly under the true
            // arclength.
            this.lengths[i] = this.lengths[i - 1] + Math.hypot(b1 - b0, this.height(b1) - this.height(b0));
        }
    }

    /** How far the curve has fallen at back coordinate b. */
    public double height(final double b) {return b * SLOPE + this.bend * b * b;}
    /** The slope at b. */
    public double slope(final double b) {return SLOPE + 2D * this.bend * b;}
    /** The whole curve's arclength. */
    public double length() {return this.lengths[STEPS];}
    /** Ticks the descent takes at the mean of the start and end speeds, at least 20. */
    public int ticks() {return Math.max(20, (int) Math.round(this.length() / ((START_SPEED + END_SPEED) / 2D)));}
    /**
     * Arclength covered at progress p, for a speed rising linearly from START_SPEED to
     * END_SPEED: v(p) = v₀ + (v₁-v₀)p.
     */
    public double distanceTravelled(final double progress) {
        final double p = Math.clamp(progress, 0D, 1D);
        // This is the integral of v up to p, divided by the mean speed, so p = 1 gives the full
        // length. At p = 0.5 it gives (1.1 + 0.25) / 3.2, about 0.42 of the length.
        return this.length() * (START_SPEED * p + (END_SPEED - START_SPEED) * p * p / 2D) / ((START_SPEED + END_SPEED) / 2D);
    }
    /** The speed per tick at progress p, scaled so the whole length is covered in {@link #ticks}. */
    public double speed(final double p) {
        final double progress = Math.clamp(p, 0D, 1D);
        return (START_SPEED + (END_SPEED - START_SPEED) * progress) * this.length() / (this.ticks() * (START_SPEED + END_SPEED) / 2D);
    }

    /**
     * The back coordinate whose arclength is {@link #length} minus distanceTravelled, found by
     * binary search in the table and interpolated between its steps. Clamped to the curve.
     */
    public double backDistanceAt(final double distanceTravelled) {
        // Distance is measured back from the far end. Zero travelled maps to back, and the full
        // length maps to 0.
        final double remaining = Math.clamp(this.length() - distanceTravelled, 0D, this.length());
        int low = 0, high = STEPS;
        while (high - low > 1) {
            // + binds tighter than >>>, so this is (low + high) >>> 1.
            final int mid = low + high >>> 1;
            if (this.lengths[mid] <= remaining) low = mid; else high = mid;
        }
        final double span = this.lengths[high] - this.lengths[low];
        // A zero-length span would divide by zero, so it lands on the lower step instead.
        final double t = span <= 0D ? 0D : (remaining - this.lengths[low]) / span;
        return this.back * (low + t) / STEPS;
    }
}
