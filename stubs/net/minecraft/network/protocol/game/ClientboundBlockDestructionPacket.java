// Stand-in for Minecraft's ClientboundBlockDestructionPacket: the crack stage shown on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockDestructionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final BlockPos pos;
    private final int progress;

    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id;
        this.pos = pos;
        this.progress = progress;
    }

    public int getId() { return id; }
    public BlockPos getPos() { return pos; }
    public int getProgress() { return progress; }

    /**
     * Empty in this stub; the game's packet passes itself to handler.handleBlockDestruction.
     */
    public void handle(ClientGamePacketListener handler) {
    }
}
