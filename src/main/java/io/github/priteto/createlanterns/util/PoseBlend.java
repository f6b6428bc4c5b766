package io.github.priteto.createlanterns.util;

import java.util.Arrays;

/**
 * Lays a stack of poses over a frame — {@link #over} for states that take control, {@link #add} for offsets.
 * Each channel carries a weighted over-blend and the coverage it has accumulated, so a partially
 * covered channel can be read on its own ({@link #value}).
 */
public final class PoseBlend {
    private final float[] carried;
    private final float[] coverage;
    private final float[] added;

    public PoseBlend(int size) {
        carried = new float[size];
        coverage = new float[size];
        added = new float[size];
    }

    public int size() {
        return coverage.length;
    }

    public void clear() {
        Arrays.fill(carried, 0.0f);
        Arrays.fill(coverage, 0.0f);
        Arrays.fill(added, 0.0f);
    }

    /** {@code weight} of {@code value} over what is carried so far on this channel. */
    public void over(int channel, float value, float weight) {
        float w = Ease.clamp01(weight);
        // A weight of 0 or less changes nothing, and a weight of 1 replaces the channel outright,
        // with coverage 1.
        if (w <= 0.0f) return;
        // carried stays premultiplied by coverage. On an empty channel, over(5, 0.5) gives carried
        // 2.5 and coverage 0.5; a second over(1, 0.5) gives 1.75 and 0.75.
        carried[channel] = value * w + carried[channel] * (1.0f - w);
        coverage[channel] = w + coverage[channel] * (1.0f - w);
    }

    /** Lays channels {@code from..to} of {@code values} over carried at {@code weight}, each through {@link #over}. */
    public void over(float[] values, int from, int to, float weight) {
        // to is exclusive.
        for (int i = from; i < to; i++) over(i, values[i], weight);
    }

    /** An offset laid on top, independent of coverage. */
    public void add(int channel, float amount) {
        added[channel] += amount;
    }

    public float coverage(int channel) {
        return coverage[channel];
    }

    /** What is laid on this channel: the over accumulation plus every {@link #add} since {@link #clear}. */
    public float laid(int channel) {
        // Not normalised: a half-covered channel reads half its carried value here.
        return carried[channel] + added[channel];
    }

    /**
     * The carried value normalised by coverage, so a partially-covered channel answers as though fully covered,
     * or {@code otherwise} where nothing covers it; the added offsets are laid on top either way.
     */
    public float value(int channel, float otherwise) {
        float c = coverage[channel];
        // Below this coverage the division would blow up, so otherwise is used. The example above
        // reads 1.75 / 0.75 ≈ 2.33.
        return (c > 1.0e-6f ? carried[channel] / c : otherwise) + added[channel];
    }
}
