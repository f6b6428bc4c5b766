// Stand-in for Minecraft's WinScreen: the end credits screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * No credits scroll and no music plays, unlike Minecraft's.
 */
public class WinScreen extends Screen {
    private final boolean poem;
    private final Runnable onFinished;

    public WinScreen(boolean poem, Runnable onFinished) {
        super(Component.empty());
        this.poem = poem;
        this.onFinished = onFinished;
    }

    @Override
    public void onClose() {
        onFinished.run();
    }
}
