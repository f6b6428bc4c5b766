/*
 * Draws a framed background behind each ring slot in the survival inventory, and in the creative
 * screen's inventory tab, and labels an empty ring slot on hover. ringSlots picks the menu's slots
 * that RingSlot.isRingSlot accepts, and returns none for any other screen. onBackground paints
 * those slots during the container's background pass. onRender then adds the tooltip after the
 * whole screen is drawn, for any container screen.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.ring.RingSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Draws the ring slots' backgrounds in the inventory screens, and names an empty ring slot when
 * it is hovered with nothing carried.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class RingSlotScreens {
    private RingSlotScreens() {}

    private static final int SHADOW = 0xFF373737; // the slot's shadowed edge
    private static final int LIGHT  = 0xFFFFFFFF; // its lit edge
    private static final int SLOT_FILL = 0xFF8B8B8B;

    private static List<Slot> ringSlots(AbstractContainerScreen<?> screen) {
        // The creative screen counts only while its inventory tab is open, so the item tabs get no
        // frames.
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen inv && inv.isInventoryOpen())) return List.of();

        List<Slot> found = new ArrayList<>(2);
        for (Slot slot : screen.getMenu().slots) {
            if (RingSlot.isRingSlot(slot)) found.add(slot);
        }
        return found;
    }

    @SubscribeEvent
    static void onBackground(ContainerScreenEvent.Render.Background event) {
        AbstractContainerScreen<?> screen = event.getContainerScreen();
        GuiGraphics g = event.getGuiGraphics();

        for (Slot slot : ringSlots(screen)) {
            // Slot coordinates are relative to the screen's origin and mark the 16px icon's
            // corner, so one pixel back gives the frame's corner: guiLeft 100 and slot.x 8 give x
            // 107, and the frame spans 107 to 125.
            int x = screen.getGuiLeft() + slot.x - 1;
            int y = screen.getGuiTop() + slot.y - 1;
            // An 18px slot: shadow along the top and left edges, light along the bottom and right.
            g.fill(x, y, x + 18, y + 18, SHADOW);
            // Each fill is inset further than the last and paints over it, leaving a one-pixel
            // strip of the colour beneath.
            g.fill(x + 1, y + 1, x + 18, y + 18, LIGHT);
            g.fill(x + 1, y + 1, x + 17, y + 17, SLOT_FILL);
        }
    }

    @SubscribeEvent
    static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;

        Slot hovered = screen.getSlotUnderMouse();
        if (hovered == null || !RingSlot.isRingSlot(hovered)) return;
        // A filled slot, or a stack held on the cursor, gets no label.
        if (hovered.hasItem() || !screen.getMenu().getCarried().isEmpty()) return;

        event.getGuiGraphics().renderTooltip(Minecraft.getInstance().font, Component.translatable(RingSlot.isOtherHand(hovered) ? "gui.createlanterns.ring_slot.other" : "gui.createlanterns.ring_slot"), event.getMouseX(), event.getMouseY());
    }
}
