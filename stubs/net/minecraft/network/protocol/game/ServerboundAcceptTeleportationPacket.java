// Stand-in for Minecraft's ServerboundAcceptTeleportationPacket: the client took the place a teleport gave it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundAcceptTeleportationPacket(int id) implements Packet<ServerGamePacketListenerImpl> {
    public void handle(ServerGamePacketListenerImpl handler) {
        handler.handleAcceptTeleportPacket(this);
    }
}
