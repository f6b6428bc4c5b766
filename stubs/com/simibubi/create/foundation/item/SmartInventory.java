// Stand-in for Create's SmartInventory: an item handler of a smart block entity that notifies it on change.
package com.simibubi.create.foundation.item;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class SmartInventory extends ItemStackHandler {
	protected final SmartBlockEntity blockEntity;
	protected int stackSize;

	public SmartInventory(int slots, SmartBlockEntity be) {
		this(slots, be, 64, false);
	}

	/**
	 * stackNonStackables is ignored; Create uses it to let normally unstackable items stack to
	 * stackSize.
	 */
	public SmartInventory(int slots, SmartBlockEntity be, int stackSize, boolean stackNonStackables) {
		super(slots);
		this.blockEntity = be;
		this.stackSize = stackSize;
	}

	public boolean isEmpty() {
		for (int i = 0; i < getSlots(); i++)
			if (!getStackInSlot(i).isEmpty())
				return false;
		return true;
	}

	@Override
	public int getSlotLimit(int slot) {
		return Math.min(stackSize, super.getSlotLimit(slot));
	}

	@Override
	protected void onContentsChanged(int slot) {
		if (blockEntity.hasLevel())
			blockEntity.notifyUpdate();
	}

	public ItemStack getItem(int slot) {
		return getStackInSlot(slot);
	}
}
