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
        // Unlike Minecraft's login, nothing is loaded, sent or announced and no logged-in event
        // fires; the player is only listed.
        if (player.connection == null) player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
    }

    /** A player leaving: the logout event, its data saved, then it goes from its level and the list. */
    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.event.EventHooks.firePlayerLoggedOut(player);
        save(player);
        player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        // Remaining players get no player-info removal packet here, unlike in Minecraft.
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

    /**
     * Always empty here; Minecraft returns the players connected from that address.
     */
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

    /**
     * Only an in-memory map: nothing is written to the operators file and no permission update is
     * sent, unlike Minecraft.
     */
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

    /** Reads the player's saved data (world/playerdata/UUID.dat) into it as it joins, in the level it was saved in. */
    public java.util.Optional<net.minecraft.nbt.CompoundTag> load(ServerPlayer player) {
        java.nio.file.Path file = file(player);
        if (!java.nio.file.Files.exists(file)) return java.util.Optional.empty();
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            net.minecraft.server.level.ServerLevel level = server.getLevel(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse(tag.getString("Dimension"))));
            if (level != null) player.setServerLevel(level);
            player.load(tag);
            return java.util.Optional.of(tag);
        } catch (java.io.IOException | RuntimeException e) {
            com.mojang.logging.LogUtils.getLogger().warn("Failed to load player data for {}", player.getGameProfile().getName(), e);
            return java.util.Optional.empty();
        }
    }

    /** Writes the player's data (position, dimension, inventory, persistent data, attachments) under world/playerdata. */
    protected void save(ServerPlayer player) {
        java.nio.file.Path file = file(player);
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            // Writes straight into the file, with no saving event, backup, stats or advancements,
            // unlike Minecraft's save.
            net.minecraft.nbt.NbtIo.writeCompressed(player.saveWithoutId(new net.minecraft.nbt.CompoundTag()), file);
        } catch (java.io.IOException e) {
            com.mojang.logging.LogUtils.getLogger().warn("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
    }

    private java.nio.file.Path file(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    public void removeAll() {
        // Minecraft instead disconnects each player with a shutdown message.
        for (ServerPlayer player : new ArrayList<>(players)) remove(player);
    }
}
