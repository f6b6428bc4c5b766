// Stand-in for Create's TrackBlockEntity: keeps the curves leaving a track block, by the other end.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends SmartBlockEntity {
	Map<BlockPos, BezierConnection> connections = new HashMap<>();

	public TrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	public Map<BlockPos, BezierConnection> getConnections() {
		return connections;
	}

	public void addConnection(BezierConnection connection) {
		connections.put(connection.bePositions.getSecond(), connection);
		notifyUpdate();
	}

	/** Places or clears the fake track markers along a curve; no markers are kept in this stand-in. */
	public void manageFakeTracksAlong(BezierConnection curve, boolean remove) {
	}
}
