// Stand-in for Ponder's ParticleEmitter: adds particles at a point of a scene's level.
package net.createmod.ponder.api;

import net.createmod.ponder.api.level.PonderLevel;

@FunctionalInterface
public interface ParticleEmitter {
	void create(PonderLevel world, double x, double y, double z);
}
