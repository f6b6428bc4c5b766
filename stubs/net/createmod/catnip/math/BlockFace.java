// Stand-in for Catnip's BlockFace: a block position together with one of its faces.
package net.createmod.catnip.math;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * getOpposite gives the neighbouring block, seen back through the shared face.
 */
public class BlockFace {
	private final BlockPos pos;
	private final Direction face;

	public BlockFace(BlockPos pos, Direction face) {
		this.pos = pos;
		this.face = face;
	}

	public BlockPos getPos() {
		return pos;
	}

	public Direction getFace() {
		return face;
	}

	public Direction getOppositeFace() {
		return face.getOpposite();
	}

	public BlockPos getConnectedPos() {
		return pos.relative(face);
	}

	public BlockFace getOpposite() {
		return new BlockFace(getConnectedPos(), getOppositeFace());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BlockFace other && pos.equals(other.pos) && face == other.face;
	}

	@Override
	public int hashCode() {
		return pos.hashCode() * 31 + face.hashCode();
	}
}
