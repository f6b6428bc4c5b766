// Stand-in for Minecraft's ServerData: a saved server's name, address and kind.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
