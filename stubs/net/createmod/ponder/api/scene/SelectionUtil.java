// Stand-in for Ponder's SelectionUtil: makes selections of a scene's block positions.
package net.createmod.ponder.api.scene;

import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;

/**
 * layers spans the base plate square, e.g. offsets 1 and 1, size 5: x and z from 1 to 5; size is
 * at least 1.
 */
public class SelectionUtil {
	private final IntSupplier offsetX;
	private final IntSupplier offsetZ;
	private final IntSupplier size;

	public SelectionUtil(IntSupplier offsetX, IntSupplier offsetZ, IntSupplier size) {
		this.offsetX = offsetX;
		this.offsetZ = offsetZ;
		this.size = size;
	}

	public Selection position(BlockPos pos) {
		return Selection.of(pos, pos);
	}

	public Selection position(int x, int y, int z) {
		return position(new BlockPos(x, y, z));
	}

	public Selection fromTo(BlockPos pos1, BlockPos pos2) {
		return Selection.of(pos1, pos2);
	}

	public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
		return fromTo(new BlockPos(x, y, z), new BlockPos(x2, y2, z2));
	}

	public Selection layer(int y) {
		return layers(y, 1);
	}

	public Selection layers(int y, int height) {
		int x = offsetX.getAsInt();
		int z = offsetZ.getAsInt();
		int s = Math.max(1, size.getAsInt());
		return fromTo(x, y, z, x + s - 1, y + height - 1, z + s - 1);
	}
}
