// Stand-in for Ponder's PositionUtil: makes block positions of a scene.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

public class PositionUtil {
	public BlockPos at(int x, int y, int z) {
		return new BlockPos(x, y, z);
	}

	public BlockPos zero() {
		return at(0, 0, 0);
	}
}
