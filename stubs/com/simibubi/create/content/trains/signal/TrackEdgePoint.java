// Stand-in for Create's TrackEdgePoint: a point placed on a track edge.
package com.simibubi.create.content.trains.signal;

import java.util.UUID;

public abstract class TrackEdgePoint {
	public UUID id;

	public UUID getId() {
		return id;
	}
}
