// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; keeps the vanilla packets sent, hands payloads to the in-memory network.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl implements net.minecraft.network.PacketListener {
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
        if (NetworkRegistry.clientPlayerOf != null && NetworkRegistry.clientPlayerOf.apply(player) instanceof net.minecraft.client.player.LocalPlayer client
                && client.connection != null) {
            net.minecraft.client.Minecraft.getInstance().execute(() ->
                    ((Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet).handle(client.connection));
        }
    }

    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.getContainerId()) player.doCloseContainer();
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

    public void disconnect(Component reason) {
        disconnectReason = reason;
        server.getPlayerList().remove(player);
    }

    @Nullable
    public Component getDisconnectReason() { return disconnectReason; }

    public boolean isAcceptingMessages() { return disconnectReason == null; }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }
}
