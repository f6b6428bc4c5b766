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
}
