// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one slot's new stack for a container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    public static final int CARRIED_ITEM = -1;
    public static final int PLAYER_INVENTORY = -2;

    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = itemStack.copy();
    }

    public int getContainerId() { return containerId; }
    public int getStateId() { return stateId; }
    public int getSlot() { return slot; }
    public ItemStack getItem() { return itemStack; }

    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerSetSlot(this);
    }
}
