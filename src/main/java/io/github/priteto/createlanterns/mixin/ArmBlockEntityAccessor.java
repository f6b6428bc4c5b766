package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces the item a mechanical arm is holding.
 */
@Mixin(ArmBlockEntity.class)
public interface ArmBlockEntityAccessor {

    /**
     * Both accessors target the same field, so a stack set here is what the getter returns next.
     */
    @Accessor("heldItem")
    ItemStack createlanterns$heldItem();

    @Accessor("heldItem")
    void createlanterns$setHeldItem(ItemStack stack);
}
