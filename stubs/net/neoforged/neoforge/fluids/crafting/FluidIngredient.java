// Stand-in for NeoForge's FluidIngredient: a test on fluid stacks, with the stacks it shows.
package net.neoforged.neoforge.fluids.crafting;

import java.util.function.Predicate;
import java.util.stream.Stream;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class FluidIngredient implements Predicate<FluidStack> {
    private FluidStack[] stacks;

    public FluidStack[] getStacks() {
        if (stacks == null) {
            stacks = generateStacks().toArray(FluidStack[]::new);
        }
        return stacks;
    }

    @Override
    public abstract boolean test(FluidStack stack);

    protected abstract Stream<FluidStack> generateStacks();

    public abstract boolean isSimple();

    public abstract FluidIngredientType<?> getType();

    public boolean isEmpty() {
        return false;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
}
