// Stand-in for NeoForge's RegisterColorHandlersEvent: fired on the mod bus; keeps the tint functions of items and blocks.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new HashMap<>();

        public Item() {
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                // Kept only in this static map, which colorOf reads, whereas NeoForge registers
                // the tint with the game's item colors.
                COLORS.put(item.asItem(), itemColor);
            }
        }

        /** The tint function registered for an item, or null. */
        public static ItemColor colorOf(net.minecraft.world.item.Item item) {
            return COLORS.get(item);
        }
    }

    public static class Block extends RegisterColorHandlersEvent {
        private static final Map<net.minecraft.world.level.block.Block, BlockColor> COLORS = new HashMap<>();

        public Block() {
        }

        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) {
                COLORS.put(block, blockColor);
            }
        }

        public static BlockColor colorOf(net.minecraft.world.level.block.Block block) {
            return COLORS.get(block);
        }
    }
}
