package io.github.priteto.createlanterns.recipe;

import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Swapping between the Indigo power ring and the Indigo staff at a crafting grid: a single
 * ring or staff alone on the grid yields the other form. The swap is a {@code transmuteCopy},
 * so the input's data components carry across.
 */
public final class StaffSwapRecipe extends CustomRecipe {

    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "createlanterns");

    /**
     * A SimpleCraftingRecipeSerializer, so the recipe's data carries only a crafting book
     * category.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<StaffSwapRecipe>> SERIALIZER =
            SERIALIZERS.register("staff_swap", () -> new SimpleCraftingRecipeSerializer<>(StaffSwapRecipe::new));

    public StaffSwapRecipe(CraftingBookCategory category) {
        super(category);
    }

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }

    /** The other form of a ring or staff, or {@code null} if {@code stack} is neither. */
    @Nullable
    public static Item otherForm(ItemStack stack) {
        // Neither item gives null, and swapped turns that into EMPTY.
        if (stack.is(GLItems.INDIGO_POWER_RING.get())) {
            return GLItems.INDIGO_STAFF.get();
        }
        if (stack.is(GLItems.INDIGO_STAFF.get())) {
            return GLItems.INDIGO_POWER_RING.get();
        }
        return null;
    }

    /**
     * The swapped result: a copy of the input as the other form, or {@link ItemStack#EMPTY}
     * when the input is not a single ring or staff.
     */
    public static ItemStack swapped(ItemStack stack) {
        Item other = otherForm(stack);
        // A stack of two or more does not match. transmuteCopy keeps the input's data components
        // on the new item with count 1, for example a named ring becoming a staff with the same
        // name.
        return other == null || stack.getCount() != 1 ? ItemStack.EMPTY : stack.transmuteCopy(other, 1);
    }

    /** The single non-empty stack of the grid, or {@link ItemStack#EMPTY} if there is not exactly one. */
    private static ItemStack only(CraftingInput input) {
        // Returns as soon as a second non-empty stack is seen. Two items, even two rings,
        // therefore give EMPTY and no match.
        ItemStack found = ItemStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (!stack.isEmpty()) {
                if (!found.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                found = stack;
            }
        }
        return found;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // matches and assemble take the same path, so a grid that matches always assembles a
        // non-empty result.
        return !swapped(only(input)).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return swapped(only(input));
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Only one item is needed, so any grid with at least one slot will do, including the 2x2
        // inventory grid.
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }
}
