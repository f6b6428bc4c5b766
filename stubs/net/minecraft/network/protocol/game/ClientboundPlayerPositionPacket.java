// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server puts the client's player somewhere (a teleport or a correction).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleMovePlayer(this);
    }
}
