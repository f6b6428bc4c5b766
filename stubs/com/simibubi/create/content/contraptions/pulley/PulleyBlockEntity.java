// Stand-in for Create's PulleyBlockEntity: a linear actuator lowering a rope; may mirror a parent pulley.
package com.simibubi.create.content.contraptions.pulley;

import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PulleyBlockEntity extends LinearActuatorBlockEntity {
	protected BlockPos mirrorParent;

	public PulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public BlockPos getMirrorParent() {
		return mirrorParent;
	}
}
