package io.github.priteto.createlanterns.construct;

/// How drawing a construct sounds and feels: the pitches and timings the drawing gestures share.
public final class DesignFeel {
    private DesignFeel() {}

    /// the chime's notes, in semitones above the base pitch
    private static final int[] SCALE = {0, 2, 4, 7, 9, 12, 14, 16};
    /// the pitch of the lowest note
    public static final float BASE = 0.7F;
    public static final float NEARLY_FULL = 0.85F;
    public static final int REFUSE_EVERY_TICKS = 4;
    public static final int FLARES_PER_USE = 8;
    public static final int FIRST_FORM_TICKS = 16;
    public static final int FIRST_FORM_DELAY = 4;
    public static final double VIEW_RANGE = 48;

    /// The chime's pitch for how full a construct is: one note of the scale per eighth.
    public static float chimePitch(int parts, int maxParts) {
        // floor, so a note is reached only once its eighth is full
        int note = Math.min(SCALE.length - 1, (int) Math.floor(fullness(parts, maxParts) * SCALE.length));
        // Each semitone multiplies the pitch by 2^(1/12). For example, 5 of 8 parts gives note 5
        // (12 semitones) and pitch 1.4, and full gives note 7 (16 semitones) and pitch ≈ 1.76.
        return BASE * (float) Math.pow(2, SCALE[note] / 12.0);
    }

    /// The fraction of the most parts that are there, clamped to 0..1; 0 when there may be none.
    public static float fullness(int parts, int maxParts) {
        // A maxParts of zero or less gives 0, so there is no division by zero. Counts above the
        // maximum clamp to 1.
        return maxParts <= 0 ? 0 : Math.clamp((float) parts / maxParts, 0, 1);
    }

    /// A little below the chime.
    public static float crumblePitch(int parts, int maxParts) {
        // Always 10% below the chime for the same fullness.
        return 0.9F * chimePitch(parts, maxParts);
    }
}
