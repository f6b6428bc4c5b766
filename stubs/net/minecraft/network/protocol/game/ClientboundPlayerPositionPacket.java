// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server puts the client's player somewhere (a teleport or a correction); relative coordinates are added to the client's own.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relatives, int id)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleMovePlayer(this);
    }
}
