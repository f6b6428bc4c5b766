// Stand-in for Minecraft's ItemUtils: small helpers for item use.
package net.minecraft.world.item;


import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ItemUtils {
    private ItemUtils() {
    }

    public static InteractionResultHolder<ItemStack> startUsingInstantly(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled, boolean preventDuplicates) {
        boolean infinite = player.hasInfiniteMaterials();
        if (preventDuplicates && infinite) {
            if (!player.getInventory().contains(filled)) player.getInventory().add(filled);
            return empty;
        }
        empty.consume(1, player);
        if (empty.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false);
        return empty;
    }

    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) { return createFilledResult(empty, player, filled, true); }
}
