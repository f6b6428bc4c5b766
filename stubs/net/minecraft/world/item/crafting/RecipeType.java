// Stand-in for Minecraft's RecipeType: names a kind of recipe (crafting, smelting, ...).
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<Recipe<?>> BLASTING = register("blasting");
    RecipeType<SmokingRecipe> SMOKING = register("smoking");
    RecipeType<Recipe<?>> CAMPFIRE_COOKING = register("campfire_cooking");
    RecipeType<Recipe<?>> STONECUTTING = register("stonecutting");
    RecipeType<Recipe<?>> SMITHING = register("smithing");

    /**
     * Types made here print their full id, as minecraft:smelting, while Minecraft's registered
     * types print only the bare name, smelting.
     */
    static <T extends Recipe<?>> RecipeType<T> register(String name) { return simple(ResourceLocation.withDefaultNamespace(name)); }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        RecipeType<T> type = new RecipeType<>() {
            @Override
            public String toString() { return id.toString(); }
        };
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, type);
    }
}
