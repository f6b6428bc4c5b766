package io.github.priteto.createlanterns.client.render;

import org.joml.Vector3f;

/**
 * How the signet's light reads, as pure functions of the glow strength.
 */
public final class RingHalo {
    private RingHalo() {
    }

    /** The glow strength at which the wide halo is full. */
    public static final float MAX_STRENGTH = 2f;

    public static final float BACKLIGHT = 0.3f;

    /** How far, in the point's own units, {@link #pullCloser} moves a point toward the origin. */
    public static final float NEARER = 0.07f;

    /** The smallest scale {@link #pullCloser} applies. */
    private static final float NEAREST = 0.5f;

    /** The glow strength clamped to 0-1. */
    public static float backlight(float glow) {
        return Math.clamp(glow, 0f, 1f);
    }

    /** The wide halo's alpha: none up to a glow of 1, full at {@link #MAX_STRENGTH}. */
    public static float halo(float glow) {
        // A glow of 1.5 gives an alpha of 0.5; 1 or less gives 0.
        return Math.clamp((glow - 1f) / (MAX_STRENGTH - 1f), 0f, 1f);
    }

    /** Moves a point {@link #NEARER} toward the origin, in place, but never
        scales it below {@link #NEAREST}; a point at the origin stays put.
        Returns the scale applied. */
    public static float pullCloser(org.joml.Vector3f at) {
        float distance = at.length();
        // A point at the origin has no direction to move along; this also avoids dividing by zero.
        if (distance < 1e-6f) return 1f;
        // At distance 1 the scale is 0.93. Below a distance of 0.14 the 0.5 floor takes over: at
        // 0.1 the scale would be 0.3, so 0.5 is used.
        float k = Math.max(NEAREST, 1f - NEARER / distance);
        at.mul(k);
        return k;
    }
}
