// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative screen; remembers whether the inventory tab is open.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    private boolean inventoryOpen;

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    /** Switches between the inventory tab and an item tab. */
    public void setInventoryOpen(boolean open) {
        this.inventoryOpen = open;
    }
}
