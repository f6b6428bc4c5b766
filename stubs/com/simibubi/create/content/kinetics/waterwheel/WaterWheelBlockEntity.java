// Stand-in for Create's WaterWheelBlockEntity: a generator whose speed follows its flow score, counted each lazy tick from the flowing water around it.
package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WaterWheelBlockEntity extends GeneratingKineticBlockEntity {
	public int flowScore;

	public WaterWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	protected int getSize() {
		return 1;
	}

	@Override
	public float getGeneratedSpeed() {
		return Integer.signum(flowScore) * 8f / getSize();
	}

	@Override
	public float calculateAddedStressCapacity() {
		// Capacity is fixed at 32 here, unlike Create, which reads a generator's capacity from its
		// stress config.
		lastCapacityProvided = 32;
		return 32;
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		compound.putInt("FlowScore", flowScore);
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		flowScore = compound.getInt("FlowScore");
		super.read(compound, registries, clientPacket);
	}

	@Override
	public void lazyTick() {
		super.lazyTick();
		if (level == null || level.isClientSide)
			return;
		// Flow is only a count of flowing non-source fluid on the six sides, so the score is never
		// negative, while Create scores the flow direction around the wheel.
		int flow = 0;
		for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
			net.minecraft.world.level.material.FluidState water = level.getFluidState(getBlockPos().relative(side));
			if (!water.isEmpty() && !water.isSource())
				flow++;
		}
		setFlowScoreAndUpdate(flow);
	}

	/** The flow over the wheel changed: its speed follows. */
	public void setFlowScoreAndUpdate(int score) {
		if (flowScore == score) return;
		flowScore = score;
		updateGeneratedRotation();
		setChanged();
	}
}
