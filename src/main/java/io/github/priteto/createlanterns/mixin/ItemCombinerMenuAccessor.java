/*
 * Accessor for the block-access handle held by item-combining menus such as the anvil or smithing
 * table.
 */
package io.github.priteto.createlanterns.mixin;

import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the combiner menu's block access.
 */
@Mixin(ItemCombinerMenu.class)
public interface ItemCombinerMenuAccessor {

    /**
     * Only a getter is generated; the field cannot be replaced through this interface.
     */
    @Accessor("access")
    ContainerLevelAccess createlanterns$access();
}
