/*
 * Lays out a 182-pixel bar as one segment, or with two or more lights as two 89-pixel halves 4
 * pixels apart, the right half filling from its right edge.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.calling.DeedPoints;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class DeedBar {
    public static final int WIDTH = 182;
    public static final int GAP = 4;
    public static final int HALF = (WIDTH - GAP) / 2;

    public record Segment(int x, int width, boolean fromRight) {
        public float middle() {
            return x + width / 2f;
        }

        public float fillStartX(float fill) {
            // Fill is clamped to 0..1; with x 93, width 89 and fill 0.5 a right-filling half spans
            // 137.5 to 182.
            return fromRight ? x + width - width * Math.clamp(fill, 0f, 1f) : x;
        }

        public float fillEndX(float fill) {
            return fromRight ? x + width : x + width * Math.clamp(fill, 0f, 1f);
        }
    }

    private static final List<Segment> WHOLE = List.of(new Segment(0, WIDTH, false));
    private static final List<Segment> HALVES =
            List.of(new Segment(0, HALF, false), new Segment(HALF + GAP, HALF, true));

    private DeedBar() {
    }

    public static List<Segment> segments(int lights) {
        return lights >= 2 ? HALVES : WHOLE;
    }

    public static float fill(float points, float bar) {
        return DeedPoints.fill(points, bar);
    }

    public static int whole(float points) {
        return DeedPoints.whole(points);
    }

    /**
     * One item, or two with the second first when right-handed.
     */
    public static <T> List<T> order(T first, @Nullable T second, boolean rightHanded) {
        if (second == null) {
            return List.of(first);
        }
        return rightHanded ? List.of(second, first) : List.of(first, second);
    }
}
