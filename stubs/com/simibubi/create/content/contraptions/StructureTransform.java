// Stand-in for Create's StructureTransform: moves contraption-local positions by an offset and a quarter-turn rotation.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StructureTransform {
	public BlockPos offset;
	public int angle;
	public Direction.Axis rotationAxis;
	public Rotation rotation;

	public StructureTransform(BlockPos offset, float xRotation, float yRotation, float zRotation) {
		this.offset = offset;
		if (xRotation != 0) {
			rotationAxis = Direction.Axis.X;
			angle = quarter(xRotation);
		} else if (yRotation != 0) {
			rotationAxis = Direction.Axis.Y;
			angle = quarter(yRotation);
		} else if (zRotation != 0) {
			rotationAxis = Direction.Axis.Z;
			angle = quarter(zRotation);
		} else {
			rotationAxis = Direction.Axis.Y;
			angle = 0;
		}
		rotation = switch (angle) {
			case 90 -> Rotation.CLOCKWISE_90;
			case 180 -> Rotation.CLOCKWISE_180;
			case 270 -> Rotation.COUNTERCLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	private static int quarter(float degrees) {
		int snapped = Math.round(degrees / 90f) * 90;
		return ((snapped % 360) + 360) % 360;
	}

	public Vec3 applyWithoutOffset(Vec3 local) {
		double x = local.x, y = local.y, z = local.z;
		for (int turns = angle / 90; turns > 0; turns--) {
			double nx = x, ny = y, nz = z;
			switch (rotationAxis) {
				case X -> { ny = -z; nz = y; }
				case Y -> { nx = -z; nz = x; }
				case Z -> { nx = -y; ny = x; }
			}
			x = nx;
			y = ny;
			z = nz;
		}
		return new Vec3(x, y, z);
	}

	public Vec3 apply(Vec3 localVec) {
		Vec3 centered = localVec.subtract(0.5, 0.5, 0.5);
		return applyWithoutOffset(centered).add(0.5, 0.5, 0.5).add(offset.getX(), offset.getY(), offset.getZ());
	}

	public BlockPos apply(BlockPos localPos) {
		Vec3 moved = apply(Vec3.atCenterOf(localPos));
		return BlockPos.containing(moved);
	}

	/**
	 * For turns about X or Z the state comes back unchanged here, while Create also turns its
	 * facing and axis properties.
	 */
	public BlockState apply(BlockState state) {
		if (rotationAxis == Direction.Axis.Y)
			return state.rotate(rotation);
		return state;
	}
}
