// Stand-in for Create's GeneratingKineticBlockEntity: a kinetic source whose generated speed and capacity form its network.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GeneratingKineticBlockEntity extends KineticBlockEntity {
	/**
	 * Never read in this stub; in Create the tick re-runs the source update while this is set.
	 */
	public boolean reActivateSource;

	public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public float getGeneratedSpeed() {
		return 0;
	}

	@Override
	public boolean isSource() {
		return true;
	}

	public void updateGeneratedRotation() {
		float speed = getGeneratedSpeed();
		float previous = this.speed;
		if (level == null || level.isClientSide)
			return;
		this.speed = speed;
		if (speed == 0) {
			RotationPropagator.handleRemoved(level, getBlockPos(), this);
			if (hasNetwork()) {
				getOrCreateNetwork().remove(this);
				network = null;
			}
			capacity = 0;
			stress = 0;
			overStressed = false;
		} else {
			if (!hasNetwork())
				network = getBlockPos().asLong();
			KineticNetwork net = getOrCreateNetwork();
			net.add(this);
			net.updateCapacityFor(this, calculateAddedStressCapacity());
			net.updateStressFor(this, calculateStressApplied());
			RotationPropagator.propagateNewSource(this);
		}
		if (previous != speed)
			onSpeedChanged(previous);
		setChanged();
		sendData();
	}
}
