// Stand-in for Create's GantryContraptionEntity: a contraption moved along a gantry, laid unturned at its anchor.
package com.simibubi.create.content.contraptions.gantry;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.StructureTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GantryContraptionEntity extends AbstractContraptionEntity {
	public GantryContraptionEntity(EntityType<?> type, Level world) {
		super(type, world);
	}

	protected StructureTransform makeStructureTransform() {
		return new StructureTransform(BlockPos.containing(getAnchorVec().add(0.5, 0.5, 0.5)), 0, 0, 0);
	}
}
