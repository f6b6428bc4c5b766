// Stand-in for Minecraft's AnvilScreen: the anvil's screen; its name field holds the first input's name, and what is typed there goes to the server.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * No level cost or too-expensive text is drawn, unlike Minecraft's anvil screen.
 */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> implements ContainerListener {
    private EditBox name;

    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        name = new EditBox(font, leftPos + 62, topPos + 24, 103, 12, Component.translatableWithFallback("container.repair", "Repair & Name"));
        name.setMaxLength(AnvilMenu.MAX_NAME_LENGTH);
        name.setResponder(this::onNameChanged);
        name.setValue("");
        addWidget(name);
        name.setEditable(menu.getSlot(0).hasItem());
        menu.addSlotListener(this);
    }

    @Override
    protected void setInitialFocus() {
        setInitialFocus(name);
    }

    @Override
    public void removed() {
        super.removed();
        menu.removeSlotListener(this);
    }

    private void onNameChanged(String typed) {
        Slot slot = menu.getSlot(0);
        if (!slot.hasItem()) return;
        String text = !slot.getItem().has(DataComponents.CUSTOM_NAME) && typed.equals(slot.getItem().getHoverName().getString()) ? "" : typed;
        if (menu.setItemName(text)) minecraft.player.connection.send(new ServerboundRenameItemPacket(text));
    }

    /** The first input changed: the name field shows its name, and can be typed in while it holds something. */
    @Override
    public void slotChanged(AbstractContainerMenu changed, int slot, ItemStack stack) {
        if (slot != 0) return;
        name.setValue(stack.isEmpty() ? "" : stack.getHoverName().getString());
        name.setEditable(!stack.isEmpty());
        setFocused(name);
    }
}
