// Stand-in for Flywheel's VisualizationHelper: decides whether a block entity gets a visual.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class VisualizationHelper {
	private VisualizationHelper() {
	}

	public static boolean tryAddBlockEntity(BlockEntity blockEntity) {
		VisualizationManager manager = blockEntity.getLevel() == null ? null : VisualizationManager.get(blockEntity.getLevel());
		if (manager == null)
			return false;
		manager.blockEntities().queueAdd(blockEntity);
		return true;
	}
}
