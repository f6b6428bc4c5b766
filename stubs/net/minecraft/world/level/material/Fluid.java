// Stand-in for Minecraft's Fluid: a fluid type with its fluid states; no flowing simulation here.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        FluidState first = stateDefinition.any();
        // This stub sets each boolean property of the default state to false, whereas Minecraft's
        // Fluid registers stateDefinition.any() unchanged.
        for (var p : stateDefinition.getProperties()) {
            if (p instanceof net.minecraft.world.level.block.state.properties.BooleanProperty b) first = first.setValue(b, false);
        }
        registerDefaultState(first);
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public abstract Item getBucket();

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    /** NeoForge's fluid type of this fluid (water, lava, empty, or a mod's own). */
    public net.neoforged.neoforge.fluids.FluidType getFluidType() {
        throw new IllegalStateException("Fluid " + this + " has no fluid type");
    }

    protected abstract BlockState createLegacyBlock(FluidState state);

    /**
     * This stub gives amount over nine for every fluid, whereas Minecraft's Fluid leaves this
     * method abstract and FlowingFluid supplies that height.
     */
    public float getOwnHeight(FluidState state) { return getAmount(state) / 9.0F; }

    public boolean isSame(Fluid other) { return other == this; }

    protected boolean isEmpty() { return false; }

    /** A scheduled tick of this fluid at pos (flowing fluids spread here). */
    protected void tick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, FluidState state) {}

    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    @Override
    public String toString() {
        var id = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
