// Stand-in for Minecraft's Connection: the network link of a client or player; here only its direction and open state.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private boolean connected = true;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    public boolean isConnected() { return connected; }
    public boolean isMemoryConnection() { return true; }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        connected = false;
    }
}
