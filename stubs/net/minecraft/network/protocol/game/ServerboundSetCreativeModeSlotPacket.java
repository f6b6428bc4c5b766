// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: a creative-mode client sets one slot of its inventory menu.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) {
    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this((short) slotNum, itemStack);
    }
}
