// Stand-in for Minecraft's Ingredient (with NeoForge's custom ingredients): a test for the stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null, null);

    /** One value: {"item": id} or {"tag": id}. */
    private static final Codec<Ingredient> VALUE_CODEC = Codec.either(
            ItemStack.ITEM_NON_AIR_CODEC.xmap(Holder::value, Item::builtInRegistryHolder).fieldOf("item").codec(),
            TagKey.codec(Registries.ITEM).fieldOf("tag").codec()
    ).flatComapMap(value -> value.map(item -> Ingredient.of(item), Ingredient::of), ingredient -> ingredient.tag != null
            ? DataResult.success(Either.right(ingredient.tag))
            : ingredient.stacks.size() == 1 ? DataResult.success(Either.left(ingredient.stacks.getFirst().getItem()))
            : DataResult.error(() -> "Only an ingredient of one item, one tag or a custom type is written: " + ingredient));

    /** NeoForge's custom ingredients: {"type": id, ...} read by the codec of the IngredientType registered under that id. */
    private static final Codec<Ingredient> CUSTOM_CODEC = Codec.lazyInitialized(() -> NeoForgeRegistries.INGREDIENT_TYPES.byNameCodec()
            .<ICustomIngredient>dispatch(ICustomIngredient::getType, IngredientType::codec)
            .xmap(Ingredient::new, Ingredient::getCustomIngredient));

    /** An ingredient in a recipe file: a custom one (with "type"), else an item or a tag. */
    public static final Codec<Ingredient> CODEC_NONEMPTY = Codec.lazyInitialized(() -> new Codec<Ingredient>() {
        @Override
        public <T> DataResult<com.mojang.datafixers.util.Pair<Ingredient, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            // This stub decodes only a single object, whereas Minecraft's codec also accepts a
            // JSON array of item and tag values that matches any of them.
            boolean custom = ops.getMap(input).result().map(map -> map.get("type") != null).orElse(false);
            return (custom ? CUSTOM_CODEC : VALUE_CODEC).decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            // An ingredient with several stacks fails to encode here, whereas Minecraft writes it
            // as an array of values.
            return (ingredient.isCustom() ? CUSTOM_CODEC : VALUE_CODEC).encode(ingredient, ops, prefix);
        }
    });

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
