// Stand-in for Create's TrackTargetingBehaviour: a behaviour pointing at a track position near its block entity.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;

public class TrackTargetingBehaviour<T extends TrackEdgePoint> extends BlockEntityBehaviour {
	public static final BehaviourType<TrackTargetingBehaviour<?>> TYPE = new BehaviourType<>("track_target");

	private BlockPos targetTrack = BlockPos.ZERO;

	public TrackTargetingBehaviour(SmartBlockEntity be) {
		super(be);
	}

	public BlockPos getGlobalPosition() {
		return getPos().offset(targetTrack);
	}

	public void setTargetTrack(BlockPos relative) {
		targetTrack = relative;
	}

	@Override
	public BehaviourType<?> getType() {
		return TYPE;
	}

	/** Makes the edge point on the targeted track; no track graph is kept in this stand-in, so there is none to make. */
	public T createEdgePoint() {
		return null;
	}
}
