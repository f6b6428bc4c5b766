// Stand-in for Sable's tracking system (sends sub-level movement to players); nothing is sent here.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.companion.math.Pose3d;

public class SubLevelTrackingSystem {
    private final double distanceTolerance;
    private final double angleTolerance;

    public SubLevelTrackingSystem(double distanceTolerance, double angleTolerance) {
        this.distanceTolerance = distanceTolerance;
        this.angleTolerance = angleTolerance;
    }

    /** Whether a pose moved far enough from the last sent one to be sent again. */
    public boolean needsUpdate(Pose3d pose, Pose3d sent) {
        return !pose.withinTolerance(sent, distanceTolerance, angleTolerance);
    }

    public void sendMovementUpdates() {
    }
}
