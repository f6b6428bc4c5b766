// Stand-in for Sable's tracking point: a position, in plot space when it lies in a sub-level (whose id it keeps).
package dev.ryanhcode.sable.sublevel.tracking_points;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public record TrackingPoint(@Nullable UUID subLevelID, Vector3dc point) {
    public boolean inSubLevel() {
        return subLevelID != null;
    }
}
