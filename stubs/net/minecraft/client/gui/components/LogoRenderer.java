// Stand-in for Minecraft's LogoRenderer: draws the game's title logo and edition strip; drawing does nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class LogoRenderer {
    public static final ResourceLocation MINECRAFT_LOGO = ResourceLocation.withDefaultNamespace("textures/gui/title/minecraft.png");
    public static final ResourceLocation MINECRAFT_EDITION = ResourceLocation.withDefaultNamespace("textures/gui/title/edition.png");
    public static final int LOGO_WIDTH = 256;
    public static final int LOGO_HEIGHT = 44;
    public static final int DEFAULT_HEIGHT_OFFSET = 30;
    private final boolean keepLogoThroughFade;

    public LogoRenderer(boolean keepLogoThroughFade) {
        this.keepLogoThroughFade = keepLogoThroughFade;
    }

    public void renderLogo(GuiGraphics graphics, int screenWidth, float transparency) {
        renderLogo(graphics, screenWidth, transparency, DEFAULT_HEIGHT_OFFSET);
    }

    public void renderLogo(GuiGraphics graphics, int screenWidth, float transparency, int height) {
        graphics.setColor(1.0F, 1.0F, 1.0F, keepLogoThroughFade ? 1.0F : transparency);
        // Always uses the standard logo texture; the game's LogoRenderer sometimes picks an
        // alternate easter-egg logo at random.
        graphics.blit(MINECRAFT_LOGO, screenWidth / 2 - LOGO_WIDTH / 2, height, 0.0F, 0.0F, LOGO_WIDTH, LOGO_HEIGHT, LOGO_WIDTH, 64);
        graphics.blit(MINECRAFT_EDITION, screenWidth / 2 - 64, height + LOGO_HEIGHT - 7, 0.0F, 0.0F, 128, 14, 128, 16);
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
