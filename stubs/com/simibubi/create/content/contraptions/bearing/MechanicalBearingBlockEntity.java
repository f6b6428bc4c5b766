// Stand-in for Create's MechanicalBearingBlockEntity: a bearing that keeps its moved contraption and running state.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity {
	protected ControlledContraptionEntity movedContraption;
	protected boolean running;
	protected boolean assembleNextTick;
	protected float angle;

	public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public ControlledContraptionEntity getMovedContraption() {
		return movedContraption;
	}

	public boolean isRunning() {
		return running;
	}
}
