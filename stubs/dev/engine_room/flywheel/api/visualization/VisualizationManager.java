// Stand-in for Flywheel's VisualizationManager: per-level managers of block entity and entity visuals; nothing is drawn.
package dev.engine_room.flywheel.api.visualization;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VisualizationManager {
	private static final Map<LevelAccessor, VisualizationManager> MANAGERS = new WeakHashMap<>();

	private final VisualManager<BlockEntity> blockEntities = new VisualManager<>();
	private final VisualManager<Entity> entities = new VisualManager<>();

	/**
	 * Decided by FlwApiLinkImpl here: client-side levels only, with no check of Flywheel's
	 * backend.
	 */
	public static boolean supportsVisualization(LevelAccessor level) {
		return dev.engine_room.flywheel.impl.FlwApiLinkImpl.INSTANCE.supportsVisualization(level);
	}

	public static VisualizationManager get(LevelAccessor level) {
		if (!supportsVisualization(level))
			return null;
		return MANAGERS.computeIfAbsent(level, l -> new VisualizationManager());
	}

	public VisualManager<BlockEntity> blockEntities() {
		return blockEntities;
	}

	public VisualManager<Entity> entities() {
		return entities;
	}
}
