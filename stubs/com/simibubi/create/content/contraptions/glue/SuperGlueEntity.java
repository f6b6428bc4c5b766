// Stand-in for Create's SuperGlueEntity: an entity whose bounding box is the glued area.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SuperGlueEntity extends Entity {
	public SuperGlueEntity(EntityType<?> type, Level world) {
		super(type, world);
	}

	private AABB glued;

	public SuperGlueEntity(Level world, AABB boundingBox) {
		this(com.simibubi.create.AllEntityTypes.SUPER_GLUE, world);
		glued = boundingBox;
		setPos(boundingBox.getCenter().x, boundingBox.minY, boundingBox.getCenter().z);
		setBoundingBox(boundingBox);
	}

	@Override
	protected AABB makeBoundingBox() {
		return glued != null ? glued : super.makeBoundingBox();
	}

	public static AABB span(BlockPos startPos, BlockPos endPos) {
		return new AABB(Math.min(startPos.getX(), endPos.getX()), Math.min(startPos.getY(), endPos.getY()), Math.min(startPos.getZ(), endPos.getZ()),
				Math.max(startPos.getX(), endPos.getX()) + 1, Math.max(startPos.getY(), endPos.getY()) + 1, Math.max(startPos.getZ(), endPos.getZ()) + 1);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag compound) {
		if (compound.contains("From") && compound.contains("To")) {
			CompoundTag from = compound.getCompound("From");
			CompoundTag to = compound.getCompound("To");
			glued = new AABB(from.getDouble("X"), from.getDouble("Y"), from.getDouble("Z"), to.getDouble("X"), to.getDouble("Y"), to.getDouble("Z"));
			setBoundingBox(glued);
		}
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag compound) {
		AABB box = getBoundingBox();
		CompoundTag from = new CompoundTag();
		from.putDouble("X", box.minX);
		from.putDouble("Y", box.minY);
		from.putDouble("Z", box.minZ);
		CompoundTag to = new CompoundTag();
		to.putDouble("X", box.maxX);
		to.putDouble("Y", box.maxY);
		to.putDouble("Z", box.maxZ);
		compound.put("From", from);
		compound.put("To", to);
	}
}
