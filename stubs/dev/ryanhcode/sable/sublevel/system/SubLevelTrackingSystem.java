// Stand-in for Sable's tracking system (sends sub-level movement to players); nothing is sent here.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SubLevelTrackingSystem {
    private final double distanceTolerance;
    private final double angleTolerance;
    /** The last pose sent for each sub-level. */
    private final Map<UUID, Pose3d> sentPoses = new HashMap<>();

    public SubLevelTrackingSystem(double distanceTolerance, double angleTolerance) {
        this.distanceTolerance = distanceTolerance;
        this.angleTolerance = angleTolerance;
    }

    /** Whether a pose moved far enough from the last sent one to be sent again. */
    public boolean needsUpdate(Pose3d pose, Pose3d sent) {
        return !pose.withinTolerance(sent, distanceTolerance, angleTolerance);
    }

    /**
     * Picks the sub-levels whose pose moved past the tolerance since it was last sent and records
     * their pose as sent; the returned ones are what would go to players (nothing is sent here).
     */
    public List<ServerSubLevel> sendMovementUpdates(Iterable<ServerSubLevel> subLevels) {
        List<ServerSubLevel> sent = new ArrayList<>();
        for (ServerSubLevel ship : subLevels) {
            Pose3d last = sentPoses.get(ship.getUniqueId());
            if (last != null && ship.logicalPose().withinTolerance(last, distanceTolerance, angleTolerance))
                continue;
            sentPoses.put(ship.getUniqueId(), new Pose3d(ship.logicalPose()));
            sent.add(ship);
        }
        return sent;
    }
}
