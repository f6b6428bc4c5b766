// Stand-in for Minecraft's PlainTextButton: a Button drawn as plain text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class PlainTextButton extends Button {
    private final Font font;

    public PlainTextButton(int x, int y, int width, int height, Component message, OnPress onPress, Font font) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.font = font;
    }

    /** Its message as plain text (underlined when hovered in the game). */
    @Override
    public void renderWidget(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, getMessage(), getX(), getY(), 0xFFFFFF | net.minecraft.util.Mth.ceil(alpha * 255.0F) << 24);
    }
}
