// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; keeps the vanilla packets sent, hands payloads to the in-memory network, takes the client's moves.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl implements net.minecraft.network.PacketListener {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /** Where the last teleport put the player, until its client says it took the place; and that teleport's number. */
    @Nullable
    private Vec3 awaitingPositionFromClient;
    private int awaitingTeleport;
    public final ServerPlayer player;
    protected final MinecraftServer server;
    /** Every vanilla packet sent to the player, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    @Nullable
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Round-trip time in milliseconds; an in-memory connection has none. */
    public int latency() { return 0; }

    /** Kept, and handled by this player's client (if it is here) on the client's own turn. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        net.minecraft.client.player.LocalPlayer client = client();
        if (client != null) {
            net.minecraft.client.Minecraft.getInstance().execute(() ->
                    ((Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet).handle(client.connection));
        }
    }

    /** This player's client, when it is here. */
    @Nullable
    private net.minecraft.client.player.LocalPlayer client() {
        return NetworkRegistry.clientPlayerOf != null && NetworkRegistry.clientPlayerOf.apply(player) instanceof net.minecraft.client.player.LocalPlayer client
                && client.connection != null ? client : null;
    }

    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.getContainerId()) player.doCloseContainer();
    }

    /** The client's sneak key, pressed or let go. */
    public void handlePlayerCommand(net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket packet) {
        player.setShiftKeyDown(packet.action() == net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY);
    }

    /** The name typed at an anvil, for the anvil menu the player has open. */
    public void handleRenameItem(net.minecraft.network.protocol.game.ServerboundRenameItemPacket packet) {
        if (player.containerMenu instanceof net.minecraft.world.inventory.AnvilMenu menu && menu.stillValid(player)
                && packet.getName().length() <= net.minecraft.world.inventory.AnvilMenu.MAX_NAME_LENGTH) {
            menu.setItemName(packet.getName());
        }
    }

    public void send(CustomPacketPayload payload) {
        NetworkRegistry.toPlayer(player, payload);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.isRegistered(type);
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }

    /** A creative player's slot set: slots 1 to 45 of the inventory menu take the stack as the player put it there. */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.gameMode.isCreative()) return;
        net.minecraft.world.item.ItemStack stack = packet.itemStack();
        if (packet.slotNum() >= 1 && packet.slotNum() <= 45 && (stack.isEmpty() || stack.getCount() <= stack.getMaxStackSize())) {
            player.inventoryMenu.getSlot(packet.slotNum()).setByPlayer(stack);
            player.inventoryMenu.broadcastChanges();
        }
    }

    /** The client's move: one too quick for a walk (over 10 blocks beyond its motion) is refused and the player put back; else the player is where its client says. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (awaitingPositionFromClient != null) return;
        // The target's coordinates are the method's first double locals, as in the game.
        double x = packet.getX(player.getX()), y = packet.getY(player.getY()), z = packet.getZ(player.getZ());
        Vec3 to = new Vec3(x, y, z);
        double moved = to.distanceTo(player.position());
        float yRot = packet.getYRot(player.getYRot()), xRot = packet.getXRot(player.getXRot());
        if (!player.isChangingDimension() && moved * moved - player.getDeltaMovement().lengthSqr() > (player.isFallFlying() ? 300.0 : 100.0)
                && !isSingleplayerOwner()) {
            LOGGER.warn("{} moved too quickly! {},{},{}", player.getGameProfile().getName(), to.x - player.getX(), to.y - player.getY(), to.z - player.getZ());
            teleport(player.getX(), player.getY(), player.getZ(), yRot, xRot);
            return;
        }
        player.setPos(to.x, to.y, to.z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setOnGround(packet.isOnGround());
    }

    protected boolean isSingleplayerOwner() {
        return server.isSingleplayerOwner(player.getGameProfile());
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
        server.getPlayerList().remove(player);
    }

    @Nullable
    public Component getDisconnectReason() { return disconnectReason; }

    public boolean isAcceptingMessages() { return disconnectReason == null; }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, java.util.Set.of());
    }

    /** Puts the player there (a relative coordinate is added to its own) and tells its client, whose moves wait until it took the place. */
    public void teleport(double x, double y, double z, float yRot, float xRot, java.util.Set<RelativeMovement> relatives) {
        player.moveTo(relatives.contains(RelativeMovement.X) ? player.getX() + x : x, relatives.contains(RelativeMovement.Y) ? player.getY() + y : y,
                relatives.contains(RelativeMovement.Z) ? player.getZ() + z : z, relatives.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot,
                relatives.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot);
        if (client() != null) awaitingPositionFromClient = player.position();
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, relatives, ++awaitingTeleport));
    }

    public void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet) {
        if (packet.id() == awaitingTeleport) awaitingPositionFromClient = null;
    }
}
