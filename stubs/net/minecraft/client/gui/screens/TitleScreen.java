// Stand-in for Minecraft's TitleScreen: the main menu screen, with its usual buttons as plain widgets.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        this(false);
    }

    private final net.minecraft.client.gui.components.LogoRenderer logoRenderer = new net.minecraft.client.gui.components.LogoRenderer(false);
    /**
     * A fixed splash line, where Minecraft picks one at random when the title screen is set up.
     */
    private final net.minecraft.client.gui.components.SplashRenderer splash = new net.minecraft.client.gui.components.SplashRenderer("Splash text");

    /**
     * fading is ignored and nothing fades in, unlike Minecraft's, which fades the logo and widgets
     * in when it is true.
     */
    public TitleScreen(boolean fading) {
        super(Component.translatable("narrator.screen.title"));
    }

    /** The panorama is drawn by render, before the widgets, not as the menu background. */
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** The panorama (nothing is drawn here), then the logo, the splash and the loader's branding lines at the foot. */
    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPanorama(graphics, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        logoRenderer.renderLogo(graphics, width, 1.0F);
        int alpha = 0xFF000000;
        splash.render(graphics, width, font, alpha);
        net.neoforged.neoforge.internal.BrandingControl.forEachLine(true, true,
                (line, text) -> graphics.drawString(font, text, 2, height - (10 + line * (font.lineHeight + 1)), 0xFFFFFF | alpha));
        net.neoforged.neoforge.internal.BrandingControl.forEachAboveCopyrightLine(
                (line, text) -> graphics.drawString(font, text, width - font.width(text), height - (10 + (line + 1) * (font.lineHeight + 1)), 0xFFFFFF | alpha));
    }

    /** Laid out as the loader's client lays it out: the column with the mods row, the options pair with its icon buttons, credits at the foot. */
    @Override
    protected void init() {
        int l = height / 4 + 48 - 16;
        // Every button but quit does nothing when pressed, whereas Minecraft's open the world
        // list, the server list, Realms, the mod list, options, language, accessibility and
        // credits screens.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> {
        }).bounds(width / 2 - 100, l, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> {
        }).bounds(width / 2 - 100, l + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), b -> {
        }).bounds(width / 2 - 100, l + 48, 200, 20).build());
        addRenderableWidget(new net.neoforged.neoforge.client.gui.widget.ModsButton(Button.builder(Component.translatable("fml.menu.mods"), b -> {
        }).bounds(width / 2 - 100, l + 72, 200, 20)));
        addRenderableWidget(icon("options.language", "icon/language", width / 2 - 124, l + 106));
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {
        }).bounds(width / 2 - 100, l + 106, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> {
            if (minecraft != null) minecraft.stop();
        }).bounds(width / 2 + 2, l + 106, 98, 20).build());
        addRenderableWidget(icon("options.accessibility", "icon/accessibility", width / 2 + 104, l + 106));
        Component credits = Component.translatable("title.credits");
        int w = font.width(credits);
        addRenderableWidget(new net.minecraft.client.gui.components.PlainTextButton(width - w - 2, height - 10, w, 10, credits, b -> {
        }, font));
    }

    private static net.minecraft.client.gui.components.SpriteIconButton icon(String key, String sprite, int x, int y) {
        net.minecraft.client.gui.components.SpriteIconButton button = net.minecraft.client.gui.components.SpriteIconButton.builder(
                Component.translatable(key), b -> {
                }, true).width(20).sprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace(sprite), 15, 15).build();
        button.setPosition(x, y);
        return button;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
