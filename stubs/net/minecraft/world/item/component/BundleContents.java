// Stand-in for Minecraft's BundleContents component: the stacks in a bundle, with a Mutable builder.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStack.CODEC.listOf().xmap(BundleContents::new, c -> c.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, BundleContents> STREAM_CODEC = ItemStack.STREAM_CODEC
            .apply(ByteBufCodecs.list()).map(BundleContents::new, c -> c.items);

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) { this.items = List.copyOf(items); }

    public ItemStack getItemUnsafe(int i) { return items.get(i); }

    public Stream<ItemStack> itemCopyStream() { return items.stream().map(ItemStack::copy); }

    public Iterable<ItemStack> items() { return items; }

    public Iterable<ItemStack> itemsCopy() { return items.stream().map(ItemStack::copy).toList(); }

    public int size() { return items.size(); }

    public boolean isEmpty() { return items.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof BundleContents b && ItemStack.listMatches(items, b.items); }

    @Override
    public int hashCode() { return ItemStack.hashStackList(items); }

    public static class Mutable {
        private final List<ItemStack> items;

        public Mutable(BundleContents contents) { this.items = new ArrayList<>(contents.items); }

        public Mutable clearItems() {
            items.clear();
            return this;
        }

        /**
         * This stub puts the whole stack at the front and always takes all of it, with no capacity
         * limit and no merging; Minecraft caps the amount by the bundle's weight, merges into a
         * matching stack, and can return 0 for items that may not go inside.
         */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty()) return 0;
            int moved = stack.getCount();
            items.add(0, stack.split(moved));
            return moved;
        }

        public ItemStack removeOne() { return items.isEmpty() ? null : items.remove(0).copy(); }

        public BundleContents toImmutable() { return new BundleContents(items); }
    }
}
