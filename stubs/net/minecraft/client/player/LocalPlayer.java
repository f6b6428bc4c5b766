// Stand-in for Minecraft's LocalPlayer: the player this client controls, with its keyboard input and client messages kept.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input;
    @Nullable
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    private final List<Component> messages = new ArrayList<>();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, @Nullable ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.addChat(message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** Messages shown to this player, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Nullable
    public net.minecraft.world.entity.PlayerRideableJumping jumpableVehicle() {
        return getVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping jumping && jumping.canJump() ? jumping : null;
    }

    public boolean isMovingSlowly() {
        return isCrouching();
    }

    /** The server is told the menu closed; here it closes with its screen. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }
}
