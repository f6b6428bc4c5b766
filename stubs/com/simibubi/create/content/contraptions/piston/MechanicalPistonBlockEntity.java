// Stand-in for Create's MechanicalPistonBlockEntity: a linear actuator pushing its head out and back.
package com.simibubi.create.content.contraptions.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalPistonBlockEntity extends LinearActuatorBlockEntity {
	protected int extensionLength;

	public MechanicalPistonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}
}
