// Stand-in for Create's SpoutBlockEntity: a smart block entity with one fluid tank.
package com.simibubi.create.content.fluids.spout;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpoutBlockEntity extends SmartBlockEntity {
	public int processingTicks;
	protected SmartFluidTankBehaviour tank;

	public SpoutBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/**
	 * Adds only the tank; without Create's tick and belt processing, processingTicks never changes
	 * here.
	 */
	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
		tank = SmartFluidTankBehaviour.single(this, 1000);
		behaviours.add(tank);
	}
}
