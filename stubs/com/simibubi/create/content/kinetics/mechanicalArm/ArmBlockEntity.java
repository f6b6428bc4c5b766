// Stand-in for Create's ArmBlockEntity: a kinetic block entity holding an item.
package com.simibubi.create.content.kinetics.mechanicalArm;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ArmBlockEntity extends KineticBlockEntity {
	ItemStack heldItem = ItemStack.EMPTY;

	public ArmBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}
}
