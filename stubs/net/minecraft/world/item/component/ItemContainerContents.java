// Stand-in for Minecraft's ItemContainerContents component: the stacks stored in a container item, by slot.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /**
     * This stub writes a plain list of optional stacks in slot order, whereas Minecraft's codec
     * writes up to 256 entries of slot index and item and leaves out empty slots.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf()
            .xmap(ItemContainerContents::fromItems, c -> c.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = ItemStack.OPTIONAL_STREAM_CODEC
            .apply(ByteBufCodecs.list(256)).map(ItemContainerContents::fromItems, c -> c.items);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        if (last == 0) return EMPTY;
        List<ItemStack> copy = new ArrayList<>(last);
        for (int i = 0; i < last; i++) copy.add(items.get(i).copy());
        return new ItemContainerContents(List.copyOf(copy));
    }

    public void copyInto(NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }

    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }

    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }

    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyStream().toList(); }

    public int getSlots() { return items.size(); }

    public ItemStack getStackInSlot(int slot) { return slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY; }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof ItemContainerContents c && ItemStack.listMatches(items, c.items); }

    @Override
    public int hashCode() { return ItemStack.hashStackList(items); }
}
