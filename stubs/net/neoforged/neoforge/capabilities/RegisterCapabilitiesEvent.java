// Stand-in for NeoForge's RegisterCapabilitiesEvent: fired on the mod bus; providers given here answer capability lookups.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    /**
     * With no blocks this loop does nothing, whereas NeoForge throws IllegalArgumentException for
     * an empty block list.
     */
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block block : blocks) {
            capability.addProvider(block, provider);
        }
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType,
            ICapabilityProvider<? super BE, C, T> provider) {
        IBlockCapabilityProvider<T, C> forBlock = (level, pos, state, blockEntity, context) ->
                blockEntity != null && blockEntity.getType() == blockEntityType ? provider.getCapability((BE) blockEntity, context) : null;
        capability.forBlockEntities.add(forBlock);
    }

    /**
     * Likewise, an empty item list does nothing here, where NeoForge throws
     * IllegalArgumentException.
     */
    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        for (ItemLike item : items) {
            capability.addProvider(item.asItem(), provider);
        }
    }

    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
            ICapabilityProvider<? super E, C, T> provider) {
        @SuppressWarnings("unchecked")
        ICapabilityProvider<? super Entity, C, T> any = (entity, context) -> provider.getCapability((E) entity, context);
        capability.addProvider(entityType, any);
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.providers.containsKey(block);
    }

    public boolean isItemRegistered(ItemCapability<?, ?> capability, net.minecraft.world.item.Item item) {
        return capability.providers.containsKey(item);
    }
}
