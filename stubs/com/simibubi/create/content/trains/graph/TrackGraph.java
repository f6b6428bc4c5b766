// Stand-in for Create's TrackGraph: a network of track nodes, named by a mixin.
package com.simibubi.create.content.trains.graph;

import java.util.UUID;

public class TrackGraph {
	public UUID id;

	public TrackGraph() {
		this(UUID.randomUUID());
	}

	public TrackGraph(UUID graphID) {
		this.id = graphID;
	}
}
