// Stand-in for Minecraft's Recipe: matches an input and assembles a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /** A recipe file: its "type" names the serializer (BuiltInRegistries.RECIPE_SERIALIZER) whose codec reads the rest. */
    com.mojang.serialization.Codec<Recipe<?>> CODEC = com.mojang.serialization.Codec.lazyInitialized(() ->
            net.minecraft.core.registries.BuiltInRegistries.RECIPE_SERIALIZER.byNameCodec().dispatch(Recipe::getSerializer, RecipeSerializer::codec));

    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> left = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < left.size(); i++) left.set(i, input.getItem(i).getItem().getCraftingRemainingItem(input.getItem(i)));
        return left;
    }

    default NonNullList<Ingredient> getIngredients() { return NonNullList.create(); }

    default boolean isSpecial() { return false; }

    default String getGroup() { return ""; }

    default ItemStack getToastSymbol() { return ItemStack.EMPTY; }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    /**
     * This always returns false here, whereas Minecraft marks a recipe incomplete when it has no
     * ingredients or when one of its ingredients matches no item.
     */
    default boolean isIncomplete() { return false; }
}
