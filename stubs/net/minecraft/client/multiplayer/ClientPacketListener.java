// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection; keeps the tab list of players, shows the menus the server opens and puts the player where it says; sends the client's packets to it.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener implements net.minecraft.network.protocol.game.ClientGamePacketListener {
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

    /** The server put the player somewhere: it stands there (still, but along relative coordinates), and says so back. */
    @Override
    public void handleMovePlayer(net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket packet) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;
        java.util.Set<net.minecraft.world.entity.RelativeMovement> rel = packet.relatives();
        net.minecraft.world.phys.Vec3 v = player.getDeltaMovement();
        player.moveTo(rel.contains(net.minecraft.world.entity.RelativeMovement.X) ? player.getX() + packet.x() : packet.x(),
                rel.contains(net.minecraft.world.entity.RelativeMovement.Y) ? player.getY() + packet.y() : packet.y(),
                rel.contains(net.minecraft.world.entity.RelativeMovement.Z) ? player.getZ() + packet.z() : packet.z(),
                rel.contains(net.minecraft.world.entity.RelativeMovement.Y_ROT) ? player.getYRot() + packet.yRot() : packet.yRot(),
                rel.contains(net.minecraft.world.entity.RelativeMovement.X_ROT) ? player.getXRot() + packet.xRot() : packet.xRot());
        player.setDeltaMovement(rel.contains(net.minecraft.world.entity.RelativeMovement.X) ? v.x : 0.0,
                rel.contains(net.minecraft.world.entity.RelativeMovement.Y) ? v.y : 0.0, rel.contains(net.minecraft.world.entity.RelativeMovement.Z) ? v.z : 0.0);
        send(new net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket(packet.id()));
        send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), false));
    }

    @Nullable
    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }

    /** The menu the server opened: its screen is made and shown, with the client's copy of the menu. */
    @Override
    public void handleOpenScreen(net.minecraft.network.protocol.game.ClientboundOpenScreenPacket packet) {
        net.minecraft.client.gui.screens.MenuScreens.create(packet.getType(), net.minecraft.client.Minecraft.getInstance(), packet.getContainerId(), packet.getTitle());
    }

    @Override
    public void handleContainerSetSlot(net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket packet) {
        net.minecraft.world.entity.player.Player player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && packet.getContainerId() == player.containerMenu.containerId) {
            player.containerMenu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
        }
    }

    @Override
    public void handleContainerClose(net.minecraft.network.protocol.game.ClientboundContainerClosePacket packet) {
        if (net.minecraft.client.Minecraft.getInstance().player instanceof net.minecraft.client.player.LocalPlayer player) player.clientSideCloseContainer();
    }

    /** A packet for the server, handled there by the player's connection as it arrives. */
    @SuppressWarnings("unchecked")
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        net.minecraft.server.level.ServerPlayer to = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayerOfClient.get();
        if (to != null) ((net.minecraft.network.protocol.Packet<net.minecraft.server.network.ServerGamePacketListenerImpl>) packet).handle(to.connection);
    }
}
