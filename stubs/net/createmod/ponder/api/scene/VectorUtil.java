// Stand-in for Ponder's VectorUtil: points on and around the blocks of a scene.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * blockSurface is the block centre moved 0.5 plus margin along the face normal.
 */
public class VectorUtil {
	public Vec3 centerOf(int x, int y, int z) {
		return centerOf(new BlockPos(x, y, z));
	}

	public Vec3 centerOf(BlockPos pos) {
		return Vec3.atCenterOf(pos);
	}

	public Vec3 topOf(int x, int y, int z) {
		return blockSurface(new BlockPos(x, y, z), Direction.UP);
	}

	public Vec3 topOf(BlockPos pos) {
		return blockSurface(pos, Direction.UP);
	}

	public Vec3 blockSurface(BlockPos pos, Direction face) {
		return blockSurface(pos, face, 0);
	}

	public Vec3 blockSurface(BlockPos pos, Direction face, float margin) {
		Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
		return centerOf(pos).add(normal.scale(0.5 + margin));
	}

	public Vec3 of(double x, double y, double z) {
		return new Vec3(x, y, z);
	}
}
