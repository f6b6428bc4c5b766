// Stand-in for Create's AirCurrent: the direction and push/pull of a fan's air flow.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.Direction;

public class AirCurrent {
	public final IAirCurrentSource source;
	public Direction direction;
	public boolean pushing;
	public float maxDistance;

	public AirCurrent(IAirCurrentSource source) {
		this.source = source;
	}

	public void rebuild() {
		direction = source.getAirFlowDirection();
		pushing = source.getSpeed() > 0;
	}
}
