// Stand-in for Create's FilteringBehaviour: a behaviour holding a filter item stack.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.world.item.ItemStack;

public class FilteringBehaviour extends BlockEntityBehaviour {
	public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>("filtering");

	private ItemStack filter = ItemStack.EMPTY;

	public FilteringBehaviour(SmartBlockEntity be) {
		super(be);
	}

	public ItemStack getFilter() {
		return filter;
	}

	public boolean setFilter(ItemStack stack) {
		filter = stack.copy();
		blockEntity.notifyUpdate();
		return true;
	}

	@Override
	public BehaviourType<?> getType() {
		return TYPE;
	}

	/** A click on the filter slot: the old filter goes back to the player and the held item becomes the filter. */
	public void onShortInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.core.Direction side, net.minecraft.world.phys.BlockHitResult hit) {
		if (getWorld() == null || getWorld().isClientSide) return;
		ItemStack held = player.getItemInHand(hand);
		if (!filter.isEmpty()) player.getInventory().placeItemBackInInventory(filter.copy());
		setFilter(held.isEmpty() ? ItemStack.EMPTY : held.copyWithCount(1));
	}

	/** Pasting a clipboard's filter: the old filter goes back to the player. */
	public boolean readFromClipboard(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag, net.minecraft.world.entity.player.Player player, net.minecraft.core.Direction side, boolean simulate) {
		if (!tag.contains("Filter")) return false;
		if (simulate) return true;
		if (!filter.isEmpty()) player.getInventory().placeItemBackInInventory(filter.copy());
		setFilter(ItemStack.parseOptional(registries, tag.getCompound("Filter")));
		return true;
	}

	/** The block going: its filter drops where it stood. */
	@Override
	public void destroy() {
		net.minecraft.world.level.Level level = getWorld();
		if (level == null || level.isClientSide || filter.isEmpty()) return;
		net.minecraft.core.BlockPos pos = getPos();
		level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, filter.copy()));
	}
}
