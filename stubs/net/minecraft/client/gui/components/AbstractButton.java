// Stand-in for Minecraft's AbstractButton: a widget whose click (or Enter/Space while focused) calls onPress.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    /** The button's sprite for its state, then its label; drawing does nothing. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blitSprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace(
                !active ? "widget/button_disabled" : isHoveredOrFocused() ? "widget/button_highlighted" : "widget/button"),
                getX(), getY(), getWidth(), getHeight());
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        renderString(graphics, net.minecraft.client.Minecraft.getInstance().font, 0xFFFFFF | net.minecraft.util.Mth.ceil(alpha * 255.0F) << 24);
    }

    public void renderString(GuiGraphics graphics, net.minecraft.client.gui.Font font, int color) {
        graphics.drawCenteredString(font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, color);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (active && visible && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            // In this stub no click sound plays before onPress, unlike Minecraft, which plays the
            // button's down sound first.
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
