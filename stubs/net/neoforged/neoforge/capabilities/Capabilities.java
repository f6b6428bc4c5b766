// Stand-in for NeoForge's Capabilities: the item and fluid handler capabilities of blocks, items and entities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.create(id("item_handler"), IItemHandler.class, Direction.class);
        public static final EntityCapability<IItemHandler, Void> ENTITY = EntityCapability.create(id("item_handler"), IItemHandler.class, Void.class);
        public static final EntityCapability<IItemHandler, Direction> ENTITY_AUTOMATION = EntityCapability.create(id("item_handler_automation"), IItemHandler.class, Direction.class);
        public static final ItemCapability<IItemHandler, Void> ITEM = ItemCapability.createVoid(id("item_handler"), IItemHandler.class);

        private ItemHandler() {
        }
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = BlockCapability.create(id("fluid_handler"), IFluidHandler.class, Direction.class);
        public static final EntityCapability<IFluidHandler, Direction> ENTITY = EntityCapability.create(id("fluid_handler"), IFluidHandler.class, Direction.class);
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM = ItemCapability.createVoid(id("fluid_handler"), IFluidHandlerItem.class);

        private FluidHandler() {
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("neoforge", path);
    }
}
