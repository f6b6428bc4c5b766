package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.network.DeedPointsPayload;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The deed readings last told to this client ({@link DeedPointsPayload}) */
public final class ClientDeeds {
    private ClientDeeds() {}

    private static List<DeedPointsPayload.Entry> told = List.of();

    public static void update(List<DeedPointsPayload.Entry> lights) {
        // Copied so later changes to the caller's list do not show here. List.copyOf also throws
        // on null entries.
        told = List.copyOf(lights);
    }

    /** Read this light's deeds, or null if none were told. Null is not zero: an
     *  untold reading is unknown */
    @Nullable
    public static DeedPointsPayload.Entry of(String light) {
        // Linear search. If a light appears twice, the first entry wins.
        for (var entry : told) if (entry.light().equals(light)) return entry;
        return null;
    }

    /** Forgets every reading; called on logging out */
    public static void clear() {
        told = List.of();
    }
}
