// Stand-in for Create's DeployerBlockEntity: a kinetic block entity holding an item.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DeployerBlockEntity extends KineticBlockEntity {
	protected ItemStack heldItem = ItemStack.EMPTY;

	public DeployerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public ItemStack getHeldItem() {
		return heldItem;
	}

	@Override
	protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		if (!heldItem.isEmpty())
			compound.put("HeldItem", heldItem.saveOptional(registries));
		super.write(compound, registries, clientPacket);
	}

	@Override
	protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
		heldItem = compound.contains("HeldItem") ? ItemStack.parseOptional(registries, compound.getCompound("HeldItem")) : ItemStack.EMPTY;
		super.read(compound, registries, clientPacket);
	}
}
