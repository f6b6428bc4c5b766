// Stand-in for Create's IAirCurrentSource: something that blows an air current.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.Direction;

public interface IAirCurrentSource {
	AirCurrent getAirCurrent();

	Direction getAirFlowDirection();

	default float getSpeed() {
		return 0;
	}
}
