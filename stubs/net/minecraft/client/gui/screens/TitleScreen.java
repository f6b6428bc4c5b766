// Stand-in for Minecraft's TitleScreen: the main menu screen, with its usual buttons as plain widgets.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        this(false);
    }

    public TitleScreen(boolean fading) {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int l = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> {
        }).bounds(width / 2 - 100, l, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> {
        }).bounds(width / 2 - 100, l + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), b -> {
        }).bounds(width / 2 - 100, l + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {
        }).bounds(width / 2 - 100, l + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> {
            if (minecraft != null) minecraft.stop();
        }).bounds(width / 2 + 2, l + 84, 98, 20).build());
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
