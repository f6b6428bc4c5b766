// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu with its image position and size; a frame draws its slots' items, labels and the hovered tooltip.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import org.jetbrains.annotations.Nullable;

/**
 * Slot clicks, drags, slot highlights and the carried stack are not handled or drawn here, and
 * input reaches only the widgets, unlike Minecraft's, which sends slot clicks to the server.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    @Nullable
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = inventory.getDisplayName();
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The back, the loader's Background event, the widgets, the items in the slots, the labels, the Foreground event, then the hovered stack's tooltip. */
    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ContainerScreenEvent.Render.Background(this, graphics, mouseX, mouseY));
        for (net.minecraft.client.gui.components.Renderable r : java.util.List.copyOf(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            graphics.renderItem(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            if (mouseX >= leftPos + slot.x - 1 && mouseX < leftPos + slot.x + 17 && mouseY >= topPos + slot.y - 1 && mouseY < topPos + slot.y + 17) hoveredSlot = slot;
        }
        renderLabels(graphics, mouseX, mouseY);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ContainerScreenEvent.Render.Foreground(this, graphics, mouseX, mouseY));
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) graphics.renderTooltip(font, hoveredSlot.getItem(), mouseX, mouseY);
    }

    protected void renderLabels(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, leftPos + titleLabelX, topPos + titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, leftPos + inventoryLabelX, topPos + inventoryLabelY, 0x404040, false);
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    public int getXSize() {
        return imageWidth;
    }

    public int getYSize() {
        return imageHeight;
    }

    @Nullable
    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    /** Closing the screen closes the menu, on this client and on the server. */
    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
