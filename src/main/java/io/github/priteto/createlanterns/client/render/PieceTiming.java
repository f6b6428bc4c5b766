package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.util.Ease;

/**
 * Animation curves for pieces being placed, crumbling away and stuttering, each over a progress
 * from 0 to 1.
 */
public final class PieceTiming {
    /** Lengths of the place and crumble animations. */
    public static final int PLACE_TICKS = 8, CRUMBLE_TICKS = 12;
    /** Length of the stutter animation. */
    public static final int STUTTER_TICKS = 10;
    /** The share of the crumble spent swelling before the shrink. */
    static final float CRUMBLE = 0.3F;

    private PieceTiming() {}

    /** Scale of a piece being placed; ease-out back, overshooting before it settles. */
    public static float placedSize(float t) {
        if (t <= 0F) return 0F;
        if (t >= 1F) return 1F;
        // The ends are pinned, so the overshoot from Ease.outBack appears only in between.
        return Ease.outBack(t);
    }

    /** Flash of a piece being placed, fading out quadratically. */
    public static float placedFlash(float t) {
        // For example, t 0.5 gives 0.25.
        return t > 0F && t < 1F ? (1F - t) * (1F - t) : 0F;
    }

    /** Scale of a crumbling piece: a slight swell over the first {@link #CRUMBLE}, then a shrink to nothing. */
    public static float crumbleSize(float t) {
        if (t <= 0F) return 1F;
        if (t >= 1F) return 0F;
        // The swell reaches 1.08 at CRUMBLE, and the shrink starts from the same 1.08.
        if (t < CRUMBLE) return 1F + 0.08F * t / CRUMBLE;
        float fall = (t - CRUMBLE) / (1F - CRUMBLE);
        return 1.08F * (1F - Ease.smoothstep(0F, 1F, fall));
    }

    /** Flash of a crumbling piece: rising over the swell, fading over the shrink. */
    public static float crumbleFlash(float t) {
        if (t <= 0F || t >= 1F) return 0F;
        if (t < CRUMBLE) return Ease.smoothstep(0F, 1F, t / CRUMBLE);
        // The fade starts at 1, where the rise ends, and falls linearly to 0 at t = 1.
        return 1F - (t - CRUMBLE) / (1F - CRUMBLE);
    }

    /** Scale of a stuttering piece: whole until 0.6, then shrinking away. */
    public static float stutterSize(float t) {
        if (t <= 0F) return 1F;
        if (t >= 1F) return 0F;
        // (t - 0.6) / 0.4 maps the last stretch, 0.6..1, onto 0..1 for the ease.
        return t < 0.6F ? 1F : 1F - Ease.inCubic((t - 0.6F) / 0.4F);
    }

    /**
     * Alpha of a stuttering piece, flickering between two values on alternate ticks.
     */
    public static float stutterAlpha(int tick) {
        // Negative ticks still alternate: -1 % 2 is -1, which gives 0.15.
        return tick % 2 == 0 ? 0.4F : 0.15F;
    }

    /** A stuttering piece's shake along one axis, hashed from the tick and axis. */
    public static float stutterOffset(int tick, int axis) {
        // The tick is widened to long before multiplying, so the product wraps in 64 bits.
        long h = tick * -7046029254386353131L ^ (axis + 1) * -4417276706812531889L;
        h = (h ^ (h >>> 33)) * -49064778989728563L;
        h ^= h >>> 33;
        // The top 24 bits divided by 2^24 give 0..1, so the offset lies in [-0.06, 0.06). The same
        // tick and axis always give the same shake.
        return (((h >>> 40) / 16777216F) - 0.5F) * 0.12F;
    }
}
