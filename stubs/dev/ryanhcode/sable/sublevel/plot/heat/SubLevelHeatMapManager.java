// Stand-in for Sable's heat map manager: keeps split listeners and tells them of splits it is handed.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class SubLevelHeatMapManager {
    @FunctionalInterface
    public interface SplitListener {
        void onSplit(Level level, BoundingBox3ic bounds, Iterable<BlockPos> blocks);
    }

    private static final List<SplitListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addSplitListener(SplitListener listener) {
        LISTENERS.add(listener);
    }

    public static void notifySplit(Level level, BoundingBox3ic bounds, Iterable<BlockPos> blocks) {
        for (SplitListener listener : LISTENERS) listener.onSplit(level, bounds, blocks);
    }
}
