// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game connection; the packets the mod sends are only recorded.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
