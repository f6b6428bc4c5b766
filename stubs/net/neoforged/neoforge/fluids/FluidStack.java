// Stand-in for NeoForge's FluidStack: a fluid, an amount and components.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import org.jetbrains.annotations.Nullable;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack((Fluid) null, 0);

    /**
     * The codec here writes and reads only the id and the amount, so a stack's components are lost
     * through save and parse; NeoForge's codec carries the components too.
     */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("id").forGetter(stack -> BuiltInRegistries.FLUID.getKey(stack.getFluid())),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)
    ).apply(instance, (id, amount) -> new FluidStack(BuiltInRegistries.FLUID.get(id), amount)));

    @Nullable
    private final Fluid fluid;
    private int amount;
    private final java.util.Map<DataComponentType<?>, Object> components = new java.util.HashMap<>();

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this(fluid.value(), amount);
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> getFluidHolder() {
        return getFluid().builtInRegistryHolder();
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) {
            throw new IllegalStateException("Can't modify the empty stack.");
        }
        this.amount = amount;
    }

    public void grow(int addedAmount) {
        setAmount(amount + addedAmount);
    }

    public void shrink(int removedAmount) {
        setAmount(amount - removedAmount);
    }

    public boolean is(Fluid fluid) {
        return getFluid() == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluid().is(tag);
    }

    public boolean is(FluidType type) {
        return getFluidType() == type;
    }

    public boolean is(Holder<Fluid> holder) {
        return is(holder.value());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) (value == null ? components.remove(type) : components.put(type, value));
        return previous;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public FluidStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components.putAll(components);
        return copy;
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack copy = copy();
        copy.setAmount(amount);
        return copy;
    }

    public Component getHoverName() {
        return getFluidType().getDescription();
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        return isSameFluid(first, second) && first.components.equals(second.components);
    }

    public static boolean matches(FluidStack first, FluidStack second) {
        return first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    public Tag save(HolderLookup.Provider provider) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty FluidStack");
        }
        return CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag saveOptional(HolderLookup.Provider provider) {
        return isEmpty() ? new CompoundTag() : save(provider);
    }

    public static Optional<FluidStack> parse(HolderLookup.Provider provider, Tag tag) {
        return CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static FluidStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(provider, tag).orElse(EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidStack other && matches(this, other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFluid(), getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
