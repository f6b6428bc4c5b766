/*
 * A singleton item ingredient whose type is registered, as createlanterns:any_item, through a
 * deferred register that register binds to the mod event bus. Its map and stream codecs are unit
 * codecs, so it is written as its type id alone and always decodes to the shared instance.
 */
package io.github.priteto.createlanterns.recipe;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * An item ingredient matching any non-empty item stack. Its displayed stacks are every item in
 * the registry but air. This mirrors {@link AnyFluidIngredient}.
 */
public final class AnyItemIngredient implements ICustomIngredient {

    /**
     * The only instance; the private constructor and the unit codecs keep every use pointing at
     * this object.
     */
    public static final AnyItemIngredient INSTANCE = new AnyItemIngredient();

    private static final DeferredRegister<IngredientType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.INGREDIENT_TYPES, "createlanterns");

    /**
     * Unit codecs carry no fields, so nothing beyond the type id is read or written for this
     * ingredient.
     */
    public static final DeferredHolder<IngredientType<?>, IngredientType<AnyItemIngredient>> TYPE =
            TYPES.register("any_item", () -> new IngredientType<>(MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE)));

    private AnyItemIngredient() {
    }

    @Override
    public boolean test(ItemStack stack) {
        // Count is ignored; any stack that is not empty matches.
        return !stack.isEmpty();
    }

    @Override
    public Stream<ItemStack> getItems() {
        // ItemStack::new gives a stack of one for each registered item other than air, so each
        // item appears once.
        return BuiltInRegistries.ITEM.stream().filter(item -> item != Items.AIR).map(ItemStack::new);
    }

    @Override
    public boolean isSimple() {
        // Matching any item is not a fixed set of stacks
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        // Only works after register has bound TYPES to the mod event bus and the registry has been
        // filled.
        return TYPE.get();
    }

    /**
     * Must be given the mod event bus, or the any_item type is never registered.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
