// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game connection; the packets it handles here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}
