// Stand-in for Create's BasinRecipe: a recipe with ingredients, item results and fluid results; apply takes one item per ingredient from the basin's inputs and puts the results into its outputs.
package com.simibubi.create.content.processing.basin;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class BasinRecipe implements Recipe<RecipeInput> {
	protected final NonNullList<Ingredient> ingredients = NonNullList.create();
	protected final List<ItemStack> results = new ArrayList<>();
	protected final List<FluidStack> fluidResults = new ArrayList<>();

	public BasinRecipe() {
	}

	public BasinRecipe(List<Ingredient> ingredients, List<ItemStack> results, List<FluidStack> fluidResults) {
		this.ingredients.addAll(ingredients);
		this.results.addAll(results);
		this.fluidResults.addAll(fluidResults);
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

	/** Whether the basin holds what the recipe takes and has room for what it makes. */
	public static boolean match(BasinBlockEntity basin, Recipe<?> recipe) {
		return apply(basin, recipe, true);
	}

	/** Runs the recipe once in the basin. */
	public static boolean apply(BasinBlockEntity basin, Recipe<?> recipe) {
		return apply(basin, recipe, false);
	}

	/**
	 * Only item ingredients are matched, each taking one item, while Create's basin recipes also
	 * test the burner's heat and fluid ingredients and roll chance-based results.
	 */
	private static boolean apply(BasinBlockEntity basin, Recipe<?> recipe, boolean test) {
		var inputs = basin.getInputInventory();
		int[] taken = new int[inputs.getSlots()];
		for (Ingredient ingredient : recipe.getIngredients()) {
			boolean found = false;
			for (int slot = 0; slot < taken.length && !found; slot++) {
				ItemStack stack = inputs.getStackInSlot(slot);
				if (stack.getCount() > taken[slot] && ingredient.test(stack)) {
					taken[slot]++;
					found = true;
				}
			}
			if (!found)
				return false;
		}
		List<ItemStack> made = recipe instanceof BasinRecipe basinRecipe ? basinRecipe.getRollableResultsAsItemStacks()
			: List.of(recipe.getResultItem(basin.getLevel().registryAccess()));
		List<FluidStack> poured = recipe instanceof BasinRecipe basinRecipe ? basinRecipe.getFluidResults() : List.of();
		if (!basin.acceptOutputs(made, poured, true))
			return false;
		if (test)
			return true;
		for (int slot = 0; slot < taken.length; slot++)
			if (taken[slot] > 0)
				inputs.extractItem(slot, taken[slot], false);
		basin.acceptOutputs(made, poured, false);
		basin.notifyChangeOfContents();
		return true;
	}

	@Override
	public NonNullList<Ingredient> getIngredients() {
		return ingredients;
	}

	@Override
	public boolean matches(RecipeInput input, Level level) {
		return false;
	}

	@Override
	public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
		return results.isEmpty() ? ItemStack.EMPTY : results.getFirst().copy();
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		return true;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registries) {
		return results.isEmpty() ? ItemStack.EMPTY : results.getFirst();
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		// Gives null here, unlike Create's recipes, which return their registered serializer and
		// type.
		return null;
	}

	@Override
	public RecipeType<?> getType() {
		// Null in this stub, not a registered recipe type.
		return null;
	}
}
