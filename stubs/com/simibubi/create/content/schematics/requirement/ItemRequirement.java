// Stand-in for Create's ItemRequirement: the items a schematic cannon needs to place a block.
package com.simibubi.create.content.schematics.requirement;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemRequirement {
	public static final ItemRequirement NONE = new ItemRequirement(List.of());
	public static final ItemRequirement INVALID = new ItemRequirement(List.of());

	protected final List<StackRequirement> requiredItems;

	public ItemRequirement(List<StackRequirement> requiredItems) {
		this.requiredItems = requiredItems;
	}

	public ItemRequirement(ItemUseType usage, ItemStack stack) {
		this(List.of(new StackRequirement(stack, usage)));
	}

	public ItemRequirement(ItemUseType usage, Item item) {
		this(usage, new ItemStack(item));
	}

	public List<StackRequirement> getRequiredItems() {
		return requiredItems;
	}

	public boolean isEmpty() {
		return this == NONE;
	}

	public boolean isInvalid() {
		return this == INVALID;
	}

	/**
	 * Create's union returns the other side when one is NONE; here, NONE with NONE gives a new
	 * object that isEmpty rejects.
	 */
	public ItemRequirement union(ItemRequirement other) {
		if (isInvalid() || other.isInvalid())
			return INVALID;
		List<StackRequirement> all = new ArrayList<>(requiredItems);
		all.addAll(other.requiredItems);
		return new ItemRequirement(all);
	}

	public enum ItemUseType {
		CONSUME, DAMAGE
	}

	public record StackRequirement(ItemStack stack, ItemUseType usage) {
	}
}
