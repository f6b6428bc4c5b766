// Stand-in for Create's SpecialBlockItemRequirement: a block that says what items a schematic needs for it.
package com.simibubi.create.api.schematic.requirement;

import com.simibubi.create.content.schematics.requirement.ItemRequirement;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface SpecialBlockItemRequirement {
	ItemRequirement getRequiredItems(BlockState state, BlockEntity blockEntity);
}
