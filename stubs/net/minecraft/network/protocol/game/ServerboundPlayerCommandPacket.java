// Stand-in for Minecraft's ServerboundPlayerCommandPacket: the client's player pressed or let go of the sneak key.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundPlayerCommandPacket(Action action) implements Packet<ServerGamePacketListenerImpl> {
    public void handle(ServerGamePacketListenerImpl handler) {
        handler.handlePlayerCommand(this);
    }

    public enum Action {
        PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY
    }
}
