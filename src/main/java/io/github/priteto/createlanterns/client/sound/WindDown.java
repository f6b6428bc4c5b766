package io.github.priteto.createlanterns.client.sound;

/** Fades a sound out over a fixed number of ticks, lowering its volume and pitch. */
public final class WindDown {
    public static final int TICKS = 24;
    private static final float DROP = 0.45F, LOWEST = 0.5F;

    private int ticks;
    private float left = 1;

    public boolean started() { return ticks > 0; }

    /** One tick older; false once the sound is supposed to have stopped. */
    public boolean next() {
        // The count is read before it rises, so the first call keeps left at 1 and the 25th call
        // reaches 0 and returns false.
        left = 1 - ticks++ / (float) TICKS;
        return left > 0;
    }

    /** The volume falls with the square of what is left of the fade. */
    public float volume(float loud, float near) { return loud * left * left * near; }

    public float pitch(float high) { return Math.max(LOWEST, high * (1 - DROP * (1 - left))); }
}
