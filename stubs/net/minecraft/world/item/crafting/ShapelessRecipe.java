// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe whose ingredients may sit anywhere, one stack each.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    final String group;
    final CraftingBookCategory category;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }

    @Override
    public String getGroup() { return group; }

    @Override
    public CraftingBookCategory category() { return category; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public NonNullList<Ingredient> getIngredients() { return ingredients; }

    /** As many stacks as ingredients, and each ingredient takes a stack of its own. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : input.items()) if (!stack.isEmpty()) stacks.add(stack);
        return assign(0, stacks, new boolean[stacks.size()]);
    }

    private boolean assign(int next, List<ItemStack> stacks, boolean[] taken) {
        if (next == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (taken[i] || !ingredients.get(next).test(stacks.get(i))) continue;
            taken[i] = true;
            if (assign(next + 1, stacks, taken)) return true;
            taken[i] = false;
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return width * height >= ingredients.size(); }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        public static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(r -> r.category),
                ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result),
                Ingredient.CODEC_NONEMPTY.listOf().fieldOf("ingredients").flatXmap(list -> list.isEmpty()
                        ? DataResult.error(() -> "No ingredients for shapeless recipe")
                        : list.size() > 9 ? DataResult.error(() -> "Too many ingredients for shapeless recipe")
                        : DataResult.success(NonNullList.of(Ingredient.EMPTY, list.toArray(Ingredient[]::new))),
                        DataResult::success).forGetter(r -> r.ingredients)
        ).apply(i, ShapelessRecipe::new));
        /**
         * Sent as the encoded JSON structure; Minecraft's stream codec writes the recipe's fields
         * one by one, so the bytes differ.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());

        @Override
        public MapCodec<ShapelessRecipe> codec() { return CODEC; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
