// Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption at its anchor.
package com.simibubi.create.content.contraptions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
	protected Contraption contraption;

	public AbstractContraptionEntity(EntityType<?> entityTypeIn, Level worldIn) {
		super(entityTypeIn, worldIn);
	}

	public Contraption getContraption() {
		return contraption;
	}

	protected void setContraption(Contraption contraption) {
		this.contraption = contraption;
		if (contraption != null)
			contraption.entity = this;
	}

	public Vec3 getAnchorVec() {
		return position();
	}

	/**
	 * Returns the vector unturned here, while Create's entities rotate it by their current
	 * rotation.
	 */
	public Vec3 applyRotation(Vec3 localPos, float partialTicks) {
		return localPos;
	}

	public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
		Vec3 rotationOffset = new Vec3(0.5, 0.5, 0.5);
		Vec3 rotated = applyRotation(localVec.subtract(rotationOffset), partialTicks).add(rotationOffset);
		return rotated.add(getAnchorVec());
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	/**
	 * Reads nothing back here, while Create restores the contraption from its Contraption tag.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag compound) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag compound) {
		if (contraption != null && level() != null)
			compound.put("Contraption", contraption.writeNBT(level().registryAccess(), false));
	}
}
