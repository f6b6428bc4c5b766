// Stand-in for Minecraft's Ingredient (with NeoForge's custom ingredients): a test for the stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null, null);

    private final List<ItemStack> stacks;
    private final TagKey<Item> tag;
    private final ICustomIngredient custom;

    private Ingredient(List<ItemStack> stacks, TagKey<Item> tag, ICustomIngredient custom) {
        this.stacks = stacks;
        this.tag = tag;
        this.custom = custom;
    }

    public Ingredient(ICustomIngredient custom) { this(List.of(), null, custom); }

    public static Ingredient of() { return EMPTY; }

    public static Ingredient of(ItemLike... items) { return of(Arrays.stream(items).map(ItemStack::new)); }

    public static Ingredient of(ItemStack... stacks) { return of(Arrays.stream(stacks)); }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<ItemStack> list = stacks.filter(s -> !s.isEmpty()).toList();
        return list.isEmpty() ? EMPTY : new Ingredient(list, null, null);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag, null); }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (custom != null) return custom.test(stack);
        if (tag != null) return stack.is(tag);
        if (stacks.isEmpty()) return stack.isEmpty();
        for (ItemStack s : stacks) if (stack.is(s.getItem())) return true;
        return false;
    }

    public ItemStack[] getItems() {
        if (custom != null) return custom.getItems().toArray(ItemStack[]::new);
        if (tag != null) {
            return BuiltInRegistries.ITEM.getTag(tag).map(set -> set.stream().map(Holder::value).map(ItemStack::new).toArray(ItemStack[]::new))
                    .orElse(new ItemStack[0]);
        }
        return stacks.stream().map(ItemStack::copy).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() { return custom == null && tag == null && stacks.isEmpty(); }

    public boolean isCustom() { return custom != null; }

    public ICustomIngredient getCustomIngredient() { return custom; }

    public boolean isSimple() { return custom == null || custom.isSimple(); }

    @Override
    public String toString() { return custom != null ? "Ingredient[" + custom + "]" : tag != null ? "Ingredient[#" + tag.location() + "]" : "Ingredient" + stacks; }
}
