/*
 * Exposes a setter for the private item field of a brushable block entity, so other code can
 * replace the stack that block holds.
 */
package io.github.priteto.createlanterns.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the item a suspicious block holds. */
@Mixin(BrushableBlockEntity.class)
public interface BrushableBlockEntityAccessor {

    @Accessor("item")
    void createlanterns$setItem(ItemStack item);
}
