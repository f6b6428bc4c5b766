// Stand-in for Sable's client sub-level: the plain record as a client sees it, with its render pose; no rendering.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import java.util.UUID;
import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    private final SubLevelRenderData renderData = new VanillaChunkedSubLevelRenderData();

    public ClientSubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        super(level, uniqueId, plot, pose);
    }

    /** The pose between the last and the logical pose at the given partial tick. */
    public Pose3dc renderPose(float partialTick) {
        return lastPose().lerp(logicalPose(), partialTick, new Pose3d());
    }

    public Pose3dc renderPose() {
        return renderPose(1.0F);
    }

    public SubLevelRenderData getRenderData() {
        return renderData;
    }

    public void updateRenderData() {
    }
}
