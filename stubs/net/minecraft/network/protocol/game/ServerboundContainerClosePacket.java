// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed the screen of a menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerboundContainerClosePacket implements Packet<ServerGamePacketListenerImpl> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) { this.containerId = containerId; }

    public int getContainerId() { return containerId; }

    @Override
    public void handle(ServerGamePacketListenerImpl handler) { handler.handleContainerClose(this); }
}
