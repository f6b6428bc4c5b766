package io.github.priteto.createlanterns.ring;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The rule for choosing which light a lantern offers. Pure, so the selection
 * logic stands apart from the item that carries it.
 */
public final class PowerChoice {
    private PowerChoice() {}

    /**
     * Which light a lantern set to {@code chosen} answers with. An unset
     * choice, or one no longer in {@code lights}, falls to the first light.
     *
     * @return a light from {@code lights}, or {@code ""} when there are none.
     */
    public static String resolve(List<String> lights, @Nullable String chosen) {
        // With no lights there is nothing to choose, so an empty string is returned.
        if (lights.isEmpty()) return "";
        // A null or stale choice falls back to the first light.
        return chosen != null && lights.contains(chosen) ? chosen : lights.getFirst();
    }

    /**
     * The light {@code steps} places along {@code lights} from {@code chosen},
     * wrapping at either end.
     *
     * @return a light from {@code lights}, or {@code ""} when there are none.
     */
    public static String step(List<String> lights, @Nullable String chosen, int steps) {
        if (lights.isEmpty()) return "";
        // resolve always returns a member, so the index is never -1. With duplicates, the first
        // occurrence is used.
        int at = lights.indexOf(resolve(lights, chosen));
        // floorMod wraps negative steps: with three lights, stepping -1 from index 0 gives index
        // 2.
        return lights.get(Math.floorMod(at + steps, lights.size()));
    }

    /** Whether {@code asked} names a light in {@code lights}. */
    public static boolean valid(List<String> lights, @Nullable String asked) {
        return asked != null && lights.contains(asked);
    }
}
