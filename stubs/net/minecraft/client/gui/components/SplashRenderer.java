// Stand-in for Minecraft's SplashRenderer: the yellow splash text beside the title logo, turned and pulsing; drawing does nothing.
package net.minecraft.client.gui.components;

import com.mojang.math.Axis;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public class SplashRenderer {
    private final String splash;

    public SplashRenderer(String splash) {
        this.splash = splash;
    }

    public void render(GuiGraphics graphics, int screenWidth, Font font, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate((float) screenWidth / 2.0F + 123.0F, 69.0F, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(-20.0F));
        float scale = 1.8F - Mth.abs(Mth.sin((float) (Util.getMillis() % 1000L) / 1000.0F * (float) (Math.PI * 2)) * 0.1F);
        scale = scale * 100.0F / (float) (font.width(splash) + 32);
        graphics.pose().scale(scale, scale, scale);
        graphics.drawCenteredString(font, splash, 0, -8, 0xFFFF00 | color);
        graphics.pose().popPose();
    }
}
