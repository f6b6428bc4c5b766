// Stand-in for Create's BasinRecipe: a recipe with item results and fluid results.
package com.simibubi.create.content.processing.basin;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public class BasinRecipe {
	protected final List<ItemStack> results = new ArrayList<>();
	protected final List<FluidStack> fluidResults = new ArrayList<>();

	public BasinRecipe() {
	}

	public List<ItemStack> getRollableResultsAsItemStacks() {
		List<ItemStack> stacks = new ArrayList<>();
		for (ItemStack stack : results)
			stacks.add(stack.copy());
		return stacks;
	}

	public List<FluidStack> getFluidResults() {
		return fluidResults;
	}
}
