package io.github.priteto.createlanterns.ring;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Snaps a continuous propeller spin to a shifter's discrete gears.
 *
 * <p>Pure (no Minecraft types).
 */
public final class Gears {
    /** The most gears a stack can ever expose. */
    public static final int MOST = 64;

    /** Tolerance below which two speeds count as the same. */
    private static final double SAME = 1e-6;

    private Gears() {}

    /**
     * The discrete propeller speeds a shifter selects from, ascending.
     *
     * @param conveyed     speeds the stack conveys; null, non-finite and
     *                     non-positive entries are ignored
     * @param autoStep     spacing of gears inserted above the highest conveyed
     *                     one; {@code 0} means only the conveyed inputs
     * @param peak         the cap; every gear sits in {@code (0, peak]}
     * @param prominenceBy multiplier applied to the conveyed speeds and the step
     * @return the speeds ascending, deduplicated and {@link #MOST}-capped; when
     *         gears are auto-inserted, or nothing else remains, peak comes last
     */
    public static double[] layout(List<? extends Number> conveyed, double autoStep,
                                  double peak, double prominenceBy) {
        // A non-finite or tiny peak falls back to SAME, so the range (0, top] is never empty and
        // every gear stays positive.
        double top = Double.isFinite(peak) && peak > SAME ? peak : SAME;
        double scale = Double.isFinite(prominenceBy) && prominenceBy > 0 ? prominenceBy : 1.0;
        double[] asked = conveyed.stream()
                .filter(Objects::nonNull)
                .mapToDouble(Number::doubleValue)
                .filter(g -> Double.isFinite(g) && g > 0)
                .map(g -> g * scale)
                .sorted()
                .toArray();
        List<Double> gears = new ArrayList<>();
        double last = 0;
        boolean topped = false;
        for (double g : asked) {
            g = Math.min(g, top);
            // Because asked is sorted and last starts at 0, this drops repeats within SAME,
            // including several speeds that all clamp to top.
            if (g <= last + SAME) continue;
            gears.add(g);
            last = g;
            // A conveyed speed at the cap makes it the last gear, so no steps are inserted after
            // it.
            if (g >= top - SAME) {
                topped = true;
                break; // at/beyond the cap, the range is covered
            }
        }
        double by = Double.isFinite(autoStep) && autoStep > 0 ? autoStep * scale : 0;
        if (!topped && by > SAME) {
            double from = last;
            // The loop may grow the list to MOST + 1 before top is added; the trim below cuts it
            // back. For example, conveyed [2, 5], step 3, peak 12 and scale 1 give 2, 5, 8, 11,
            // 12.
            for (int i = 1; gears.size() <= MOST; i++) {
                double g = from + i * by;
                // Stopping within SAME of top keeps the cap from appearing twice.
                if (g >= top - SAME) break;
                gears.add(g);
            }
            gears.add(top);
        }
        if (gears.isEmpty()) gears.add(top);
        if (gears.size() > MOST) {
            double end = gears.getLast();
            // Trimming keeps the first MOST - 1 gears plus the last one.
            gears = new ArrayList<>(gears.subList(0, MOST - 1));
            gears.add(end); // keep the cap reachable
        }
        return gears.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** Remembers the last layout and recomputes it only when an input changes
     *  (the source list compared by identity). */
    static final class Cached {
        /** Every laid-out gear is divided by this before it is returned. */
        private final double stepDivisor;
        private List<? extends Number> listed;
        private double step = Double.NaN, top = Double.NaN;
        private double scale = Double.NaN;
        private double[] gears;

        Cached(double stepDivisor) {
            this.stepDivisor = stepDivisor;
        }

        synchronized double[] of(List<? extends Number> conveyed, double autoStep,
                                 double peak, double prominenceBy) {
            // Fields start as NaN and NaN never equals itself, so a NaN argument forces a
            // recompute on every call. A list changed in place without being replaced is not
            // noticed.
            if (gears == null || conveyed != listed || autoStep != step
                    || peak != top || prominenceBy != scale) {
                double[] laid = layout(conveyed, autoStep, peak, prominenceBy);
                for (int i = 0; i < laid.length; i++) laid[i] /= stepDivisor;
                // The same array is returned on every cache hit, so callers must not modify it.
                gears = laid;
                listed = conveyed;
                step = autoStep;
                top = peak;
                scale = prominenceBy;
            }
            return gears;
        }
    }
}
