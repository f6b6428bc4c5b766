// Stand-in for Minecraft's InventoryScreen: the player's survival inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * No recipe book or player model, unlike Minecraft's.
 */
public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }
}
