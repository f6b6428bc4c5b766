// Stand-in for Minecraft's ClientboundContainerClosePacket: the server closed the player's menu; the client closes its screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) { this.containerId = containerId; }

    public int getContainerId() { return containerId; }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleContainerClose(this); }
}
