// Stand-in for Create's TrackPropagator: named as a mixin target; track graphs are not modelled.
package com.simibubi.create.content.trains.track;

public class TrackPropagator {

	/** A rail laid: it starts a graph of its own (graphs are not joined in this stand-in). */
	public static com.simibubi.create.content.trains.graph.TrackGraph onRailAdded(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
		return new com.simibubi.create.content.trains.graph.TrackGraph();
	}
}
