// Stand-in for Flywheel's FlwApiLinkImpl: the implementation the API's visualization queries go to.
package dev.engine_room.flywheel.impl;

import net.minecraft.world.level.LevelAccessor;

public class FlwApiLinkImpl {
	public static final FlwApiLinkImpl INSTANCE = new FlwApiLinkImpl();

	/** Client levels are visualized. */
	public boolean supportsVisualization(LevelAccessor level) {
		return level != null && level.isClientSide();
	}
}
