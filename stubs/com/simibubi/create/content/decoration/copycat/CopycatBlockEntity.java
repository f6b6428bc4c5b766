// Stand-in for Create's CopycatBlockEntity: keeps the material state and the item consumed to set it.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlockEntity extends SmartBlockEntity {
	private BlockState material;
	private ItemStack consumedItem = ItemStack.EMPTY;

	public CopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		material = Blocks.AIR.defaultBlockState();
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	public BlockState getMaterial() {
		return material;
	}

	public boolean hasCustomMaterial() {
		return !material.isAir();
	}

	public void setMaterial(BlockState blockState) {
		material = blockState;
		notifyUpdate();
	}

	public ItemStack getConsumedItem() {
		return consumedItem;
	}

	public void setConsumedItem(ItemStack stack) {
		consumedItem = stack.copyWithCount(1);
		setChanged();
	}

	@Override
	protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(tag, registries, clientPacket);
		write(tag, registries, consumedItem, material);
	}

	/** Writes the consumed item and the material. */
	public void write(CompoundTag tag, HolderLookup.Provider registries, ItemStack item, BlockState material) {
		tag.put("Item", item.saveOptional(registries));
		tag.put("Material", NbtUtils.writeBlockState(material));
	}

	@Override
	protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(tag, registries, clientPacket);
		// Only the item is read back, so a freshly loaded copycat keeps air as its material,
		// unlike Create, which also reads "Material" from the tag.
		consumedItem = ItemStack.parseOptional(registries, tag.getCompound("Item"));
	}
}
