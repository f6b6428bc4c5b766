/*
 * Cancels the damage overload of ItemStack.hurtAndBreak at its head whenever HardLightItems.wear
 * reports that it has taken the wear itself. Otherwise vanilla damage, breaking and the onBreak
 * callback run unchanged.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.HardLightItems;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wear on a hard-light copy is paid from its owner's ring instead of the copy's durability.
 */
@Mixin(ItemStack.class)
abstract class ItemStackMixin {

    @Inject(method = "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V",
        at = @At("HEAD"), cancellable = true)
    private void createlanterns$wearOnTheRing(int amount, ServerLevel level, @Nullable LivingEntity user,
                                              Consumer<Item> onBreak, CallbackInfo ci) {
        // A true from wear means the cost is already paid, so cancelling keeps the stack's own
        // damage and the onBreak consumer from running. The user may be null, as the annotation
        // allows, and is passed on as it is.
        if (HardLightItems.wear((ItemStack) (Object) this, amount, level, user)) ci.cancel();
    }
}
