// Stand-in for Create's AirFlowParticleData: the position a fan's air particle belongs to.
package com.simibubi.create.content.kinetics.fan;

public class AirFlowParticleData {
	final int posX;
	final int posY;
	final int posZ;

	public AirFlowParticleData(int posX, int posY, int posZ) {
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
	}
}
