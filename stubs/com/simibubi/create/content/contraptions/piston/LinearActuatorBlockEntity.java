// Stand-in for Create's LinearActuatorBlockEntity: a machine moving a contraption along a line by an offset.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LinearActuatorBlockEntity extends KineticBlockEntity {
	public float offset;
	public boolean running;
	public boolean assembleNextTick;
	public AbstractContraptionEntity movedContraption;

	public LinearActuatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/**
	 * Offset is ignored, so the entity stays put, while Create moves it by offset.
	 */
	protected void resetContraptionToOffset() {
		if (movedContraption == null)
			return;
		movedContraption.setPos(movedContraption.getAnchorVec());
	}
}
