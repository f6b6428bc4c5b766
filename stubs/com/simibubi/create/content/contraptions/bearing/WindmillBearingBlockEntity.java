// Stand-in for Create's WindmillBearingBlockEntity: a mechanical bearing turned by sails.
package com.simibubi.create.content.contraptions.bearing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WindmillBearingBlockEntity extends MechanicalBearingBlockEntity {
	public WindmillBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}
}
