package io.github.priteto.createlanterns.calling.ship;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Which bodies have moved since they were last reported still. Bodies are held weakly.
 */
public final class ShipSnapshots {

    /**
     * Keys are held weakly, so a body that is no longer referenced elsewhere drops out. The set is
     * synchronized because calls may come from more than one thread.
     */
    private static final Set<Object> MOVED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ShipSnapshots() {}

    /**
     * Whether the body counts as unchanged. A move is remembered, so the first still report after it
     * still counts as changed.
     */
    public static boolean unchanged(Object body, boolean poseUnchanged) {
        if (!poseUnchanged) {
            MOVED.add(body);
            return false;
        }
        // remove is true only if a move was recorded, so a body is reported changed on its first
        // still report after moving, then unchanged.
        return !MOVED.remove(body);
    }
}
