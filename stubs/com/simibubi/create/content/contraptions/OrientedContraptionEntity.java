// Stand-in for Create's OrientedContraptionEntity: a contraption entity that keeps a yaw and its initial yaw.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class OrientedContraptionEntity extends AbstractContraptionEntity {
	public float yaw;
	public float pitch;
	protected float initialYaw;

	public OrientedContraptionEntity(EntityType<?> type, Level world) {
		super(type, world);
	}

	public float getInitialYaw() {
		return initialYaw;
	}
}
