// Stand-in for Create's BoilerData: the engines attached to a tank acting as a boiler.
package com.simibubi.create.content.fluids.tank;

public class BoilerData {
	public int attachedEngines;
	public int attachedWhistles;

	public boolean isActive() {
		return attachedEngines > 0 || attachedWhistles > 0;
	}
}
