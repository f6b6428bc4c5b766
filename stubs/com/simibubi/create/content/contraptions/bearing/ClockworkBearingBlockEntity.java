// Stand-in for Create's ClockworkBearingBlockEntity: a bearing with an hour hand and a minute hand contraption.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ClockworkBearingBlockEntity extends KineticBlockEntity {
	protected ControlledContraptionEntity hourHand;
	protected ControlledContraptionEntity minuteHand;
	protected boolean running;
	protected boolean assembleNextTick;

	public ClockworkBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public boolean isRunning() {
		return running;
	}
}
