// Stand-in for Sable's server sub-level: the plain record, plus mass from its blocks and kept queued forces; no solver.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final Map<ForceGroup, QueuedForceGroup> queuedForces = new LinkedHashMap<>();

    public ServerSubLevel(ServerLevel level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        super(level, uniqueId, plot, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** Mass, centre of mass and inertia of its current blocks (one unit per block). */
    public MassData getMassTracker() {
        return MassData.of(getBlocks().keySet());
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForces.computeIfAbsent(group, QueuedForceGroup::new);
    }

    public Map<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return queuedForces;
    }
}
