// Stand-in for Minecraft's ServerboundRenameItemPacket: the name typed in the client's anvil screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerboundRenameItemPacket implements Packet<ServerGamePacketListenerImpl> {
    private final String name;

    public ServerboundRenameItemPacket(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public void handle(ServerGamePacketListenerImpl handler) { handler.handleRenameItem(this); }
}
