// Stand-in for Minecraft's Gui (the in-game HUD): keeps the HUD row heights, the boss overlay and chat lines; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay;
    private final List<Component> chat = new ArrayList<>();
    private Component overlayMessage = Component.empty();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    /** Chat lines shown to the player, oldest first. */
    public List<Component> chatLines() {
        return chat;
    }

    public void addChat(Component message) {
        chat.add(message);
    }
}
