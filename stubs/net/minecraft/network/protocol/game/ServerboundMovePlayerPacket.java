// Stand-in for Minecraft's ServerboundMovePlayerPacket: the client's place, view and footing, sent after its player moved.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListenerImpl> {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final float yRot;
    protected final float xRot;
    protected final boolean onGround;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    /**
     * Each getter here ignores its fallback and returns the stored value, while Minecraft's return
     * the fallback when the packet carries no position or rotation.
     */
    public double getX(double fallback) { return x; }
    public double getY(double fallback) { return y; }
    public double getZ(double fallback) { return z; }
    public float getYRot(float fallback) { return yRot; }
    public float getXRot(float fallback) { return xRot; }
    public boolean isOnGround() { return onGround; }

    @Override
    public void handle(ServerGamePacketListenerImpl handler) {
        handler.handleMovePlayer(this);
    }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) {
            super(x, y, z, yRot, xRot, onGround);
        }
    }
}
