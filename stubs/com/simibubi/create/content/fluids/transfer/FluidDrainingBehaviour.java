// Stand-in for Create's FluidDrainingBehaviour: a behaviour that drains fluid from the world; named as a mixin target.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class FluidDrainingBehaviour extends BlockEntityBehaviour {
	public static final BehaviourType<FluidDrainingBehaviour> TYPE = new BehaviourType<>("draining");

	public FluidDrainingBehaviour(SmartBlockEntity be) {
		super(be);
	}

	@Override
	public BehaviourType<?> getType() {
		return TYPE;
	}

	/** Takes the fluid source at the root (or, simulating, tells whether there is one to take). */
	public boolean pullNext(net.minecraft.core.BlockPos root, boolean simulate) {
		net.minecraft.world.level.Level level = getWorld();
		if (level == null || !level.getFluidState(root).isSource()) return false;
		if (!simulate) level.setBlock(root, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
		return true;
	}
}
