// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative screen; builds the registered tabs' items on opening, shows one tab or the inventory.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    private final Player player;
    private final FeatureFlagSet enabledFeatures;
    private final boolean operatorTab;
    private final List<CreativeModeTab> tabs = new ArrayList<>();
    private CreativeModeTab selected;
    private boolean inventoryOpen;

    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean operatorTab) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
        this.player = player;
        this.enabledFeatures = enabledFeatures;
        this.operatorTab = operatorTab;
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    /** Each registered tab builds its items for the features, permissions and registries of the client's level, as the game does on opening. */
    @Override
    protected void init() {
        super.init();
        tabs.clear();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(enabledFeatures, operatorTab, player.level().registryAccess()));
            tabs.add(tab);
        }
        if (selected == null && !tabs.isEmpty()) selected = tabs.getFirst();
    }

    public List<CreativeModeTab> tabs() {
        return tabs;
    }

    public CreativeModeTab selectedTab() {
        return selected;
    }

    public void selectTab(CreativeModeTab tab) {
        selected = tab;
        inventoryOpen = false;
    }

    /** The tabs' titles, then the items of the one shown. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        for (CreativeModeTab tab : tabs) x = graphics.drawString(font, tab.getDisplayName().getString(), x, topPos - 12, 0xFFFFFF) + 6;
        if (inventoryOpen || selected == null) return;
        int y = topPos + 18;
        for (ItemStack stack : selected.getDisplayItems()) graphics.drawString(font, stack.getHoverName().getString(), leftPos + 8, y += 10, 0x404040);
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    /** Switches between the inventory tab and an item tab. */
    public void setInventoryOpen(boolean open) {
        this.inventoryOpen = open;
    }
}
