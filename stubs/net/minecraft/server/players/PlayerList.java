// Stand-in for Minecraft's PlayerList: the players online, the operators and the bans of a server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final UserBanList bans = new UserBanList();
    private int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public MinecraftServer getServer() { return server; }

    /** Stand-in for the login: the player joins the list and gets a connection. */
    public void placeNewPlayer(ServerPlayer player) {
        if (player.connection == null) player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    public List<ServerPlayer> getPlayers() { return players; }

    @Nullable
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public List<ServerPlayer> getPlayersWithAddress(String address) { return List.of(); }

    public String[] getPlayerNamesArray() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) names[i] = players.get(i).getGameProfile().getName();
        return names;
    }

    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    public UserBanList getBans() { return bans; }

    public void op(GameProfile profile) { op(profile, server.getOperatorUserPermissionLevel()); }

    public void op(GameProfile profile, int level) { ops.put(profile.getId(), level); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }

    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }

    /** The operator level of the profile, 0 for a non-operator. */
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player.connection != null) player.connection.send(packet);
        }
    }

    public void saveAll() {
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) remove(player);
    }
}
