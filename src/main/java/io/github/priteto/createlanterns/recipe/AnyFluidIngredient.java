/*
 * A singleton fluid ingredient whose type is registered, as createlanterns:any_fluid, through a
 * deferred register that register binds to the mod event bus. The type's map and stream codecs are
 * unit codecs, so the ingredient serializes with no fields of its own and every decode yields the
 * shared instance. Equality and hashing treat all instances as one.
 */
package io.github.priteto.createlanterns.recipe;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.FluidIngredient;
import net.neoforged.neoforge.fluids.crafting.FluidIngredientType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A fluid ingredient matching any non-empty fluid stack. Its displayed stacks are one bucket
 * of every source fluid in the registry.
 */
public final class AnyFluidIngredient extends FluidIngredient {

    /**
     * The only instance. The constructor is private and both codecs decode to this object, so
     * every recipe using the ingredient shares it.
     */
    public static final AnyFluidIngredient INSTANCE = new AnyFluidIngredient();

    private static final DeferredRegister<FluidIngredientType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_INGREDIENT_TYPES, "createlanterns");

    /**
     * Unit codecs write nothing and read nothing, so in data the ingredient is just its type id.
     */
    public static final DeferredHolder<FluidIngredientType<?>, FluidIngredientType<AnyFluidIngredient>> TYPE =
            TYPES.register("any_fluid", () -> new FluidIngredientType<>(MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE)));

    private AnyFluidIngredient() {
    }

    @Override
    public boolean test(FluidStack stack) {
        // Amount plays no part, so a stack of 1 mB matches as well as a full bucket.
        return !stack.isEmpty();
    }

    @Override
    protected Stream<FluidStack> generateStacks() {
        // Each listed stack is 1000 mB, one bucket.
        return BuiltInRegistries.FLUID.stream()
                // Only source fluids, so flowing variants are not listed as well
                .filter(fluid -> fluid != Fluids.EMPTY && fluid.isSource(fluid.defaultFluidState()))
                .map(fluid -> new FluidStack(fluid, 1000));
    }

    @Override
    public boolean isSimple() {
        // Matching any fluid is not a fixed set of stacks
        return false;
    }

    @Override
    public FluidIngredientType<?> getType() {
        // Resolves the deferred holder, which is bound only once register has been called with the
        // mod event bus.
        return TYPE.get();
    }

    @Override
    public int hashCode() {
        // A constant hash taken from the class keeps hashCode consistent with equals, which counts
        // any AnyFluidIngredient as equal.
        return AnyFluidIngredient.class.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AnyFluidIngredient;
    }

    /**
     * Must be given the mod event bus, or TYPE is never registered and getType has nothing to
     * return.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
