// Stand-in for Simulated's assembly helper: puts a sub-level's blocks back into the level and drops the sub-level.
package dev.simulated_team.simulated.util;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

public final class SimAssemblyHelper {
    private SimAssemblyHelper() {
    }

    /** Moves every block so the plot anchor lands on the goal (turned by the rotation), then removes the emptied sub-level. */
    public static void disassembleSubLevel(Level level, SubLevel toDisassemble, BlockPos anchor, BlockPos goal, Rotation rotation, boolean playSound) {
        if (!(level instanceof ServerLevel server) || toDisassemble.isRemoved()) return;
        SubLevelAssemblyHelper.moveBlocks(server, new SubLevelAssemblyHelper.AssemblyTransform(anchor, goal, 0, rotation, server),
            new ArrayList<>(toDisassemble.getBlocks().keySet()));
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) container.removeSubLevel(toDisassemble, SubLevelRemovalReason.REMOVED);
    }
}
