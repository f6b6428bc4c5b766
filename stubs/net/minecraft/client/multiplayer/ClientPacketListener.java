// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection; keeps the tab list of players.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    @Nullable
    private ClientLevel level;

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public Collection<UUID> getOnlinePlayerIds() {
        return playerInfoMap.keySet();
    }

    /** Adds a tab-list entry, as the player-info packet does. */
    public void addPlayer(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().getId(), info);
    }

    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    @Nullable
    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }
}
