// Stand-in for Minecraft's Gui (the in-game HUD): keeps the HUD row heights, the boss overlay and chat lines; a frame goes through the registered layers.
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

    /** One frame of the HUD: each registered layer in order, between the loader's Pre (which may skip it) and Post events. */
    public void render(GuiGraphics graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        leftHeight = 39;
        rightHeight = 39;
        for (net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.NamedLayer layer : net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.registered()) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(graphics,
                    deltaTracker, layer.name(), layer.layer())).isCanceled()) continue;
            layer.layer().render(graphics, deltaTracker);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Post(graphics,
                    deltaTracker, layer.name(), layer.layer()));
        }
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
