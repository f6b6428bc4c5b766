// Stand-in for Create's KineticEffectHandler: effect hooks of a kinetic block entity; particles do nothing.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.particles.ParticleOptions;

public class KineticEffectHandler {
	protected final KineticBlockEntity kineticBlockEntity;
	protected boolean indicatorsQueued;
	protected int overStressedTime;

	public KineticEffectHandler(KineticBlockEntity kte) {
		this.kineticBlockEntity = kte;
	}

	public void tick() {
		if (indicatorsQueued) {
			indicatorsQueued = false;
			spawnRotationIndicators();
		}
		if (overStressedTime > 0 && --overStressedTime == 0 && kineticBlockEntity.isOverStressed())
			triggerOverStressedEffect();
	}

	public void queueRotationIndicators() {
		indicatorsQueued = true;
	}

	public void spawnRotationIndicators() {
	}

	/**
	 * Does nothing here; Create's version spawns smoke particles at an overstressed block.
	 */
	public void triggerOverStressedEffect() {
	}

	public void spawnEffect(ParticleOptions particle, float maxMotion, int amount) {
	}
}
