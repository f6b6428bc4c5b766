// Stand-in for Create's ControlledContraptionEntity: a contraption turned by a machine at controllerPos.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
	protected BlockPos controllerPos;
	protected Direction.Axis rotationAxis = Direction.Axis.Y;
	protected float angle;

	public ControlledContraptionEntity(EntityType<?> type, Level world) {
		super(type, world);
	}

	public BlockPos getControllerPos() {
		return controllerPos;
	}

	protected StructureTransform makeStructureTransform() {
		BlockPos offset = BlockPos.containing(getAnchorVec().add(0.5, 0.5, 0.5));
		float xRot = rotationAxis == Direction.Axis.X ? angle : 0;
		float yRot = rotationAxis == Direction.Axis.Y ? angle : 0;
		float zRot = rotationAxis == Direction.Axis.Z ? angle : 0;
		return new StructureTransform(offset, xRot, yRot, zRot);
	}
}
