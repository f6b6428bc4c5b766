// Stand-in for Catnip's CachedBuffers: gives a buffer for a partial model in a block state.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
	public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
		return new SuperByteBuffer();
	}

	public static SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState, Direction facing) {
		return new SuperByteBuffer().center().rotateToFace(facing).uncenter();
	}
}
