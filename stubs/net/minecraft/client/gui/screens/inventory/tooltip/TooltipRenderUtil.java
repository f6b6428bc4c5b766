// Stand-in for Minecraft's TooltipRenderUtil: drawing the tooltip frame does nothing.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    public static final int MOUSE_OFFSET = 12;

    /**
     * Draws nothing; Minecraft's draws the tooltip's background and border.
     */
    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z) {
    }

    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z,
                                               int backgroundTop, int backgroundBottom, int borderTop, int borderBottom) {
    }
}
