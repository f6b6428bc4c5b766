// Stand-in for Minecraft's ChargedProjectiles component: the projectiles loaded in a crossbow.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * No equals or hashCode here, so two instances compare by identity, whereas Minecraft's compares
 * the held stacks.
 */
public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    public static final Codec<ChargedProjectiles> CODEC = ItemStack.CODEC.listOf().xmap(ChargedProjectiles::new, c -> c.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargedProjectiles> STREAM_CODEC = ItemStack.STREAM_CODEC
            .apply(ByteBufCodecs.list()).map(ChargedProjectiles::new, c -> c.items);

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) { this.items = items; }

    public static ChargedProjectiles of(ItemStack stack) { return new ChargedProjectiles(List.of(stack.copy())); }

    public static ChargedProjectiles of(List<ItemStack> stacks) { return new ChargedProjectiles(stacks.stream().map(ItemStack::copy).toList()); }

    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }

    public boolean isEmpty() { return items.isEmpty(); }
}
