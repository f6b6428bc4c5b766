// Stand-in for Create's MechanicalPressBlockEntity: a basin machine with a pressing behaviour.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalPressBlockEntity extends BasinOperatingBlockEntity {
	public PressingBehaviour pressingBehaviour;

	public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
		pressingBehaviour = new PressingBehaviour(this);
		behaviours.add(pressingBehaviour);
	}

	public PressingBehaviour getPressingBehaviour() {
		return pressingBehaviour;
	}

	@Override
	public void startProcessingBasin() {
		// This restarts on every call, while Create's press skips the start when a running cycle
		// is still in its first half.
		pressingBehaviour.start(PressingBehaviour.Mode.BASIN);
	}
}
