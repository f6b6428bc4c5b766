// Stand-in for Sable's client container: keeps the client sub-levels of a client level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ClientSubLevelContainer extends SubLevelContainer {
    public ClientSubLevelContainer(Level level) {
        super(level);
    }

    @Override
    protected SubLevel create(UUID id, LevelPlot plot, Pose3d pose) {
        return new ClientSubLevel(getLevel(), id, plot, pose);
    }

    /** A sub-level as the server's sync brings it: the server's id, plot and pose. */
    public ClientSubLevel receive(UUID id, int plotIndex, Pose3d pose) {
        return (ClientSubLevel) allocate(id, plotIndex, pose);
    }

    @Nullable
    @Override
    public ClientSubLevel getSubLevel(UUID id) {
        return (ClientSubLevel) super.getSubLevel(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ClientSubLevel> getAllSubLevels() {
        return (List<ClientSubLevel>) super.getAllSubLevels();
    }
}
