/*
 * Stops powder snow from being taken into a bucket when SableConstructs reports hard light at its
 * position.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No bucket of hard light: powder snow on hard light cannot be picked up.
 */
@Mixin(PowderSnowBlock.class)
abstract class PowderSnowBlockMixin {

    /**
     * The player may be null, for example when a dispenser collects the snow, so the player is not
     * used here.
     */
    @Inject(method = "pickupBlock", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noBucketOfHardLight(
        @Nullable Player player,
        LevelAccessor level,
        BlockPos pos,
        BlockState state,
        CallbackInfoReturnable<ItemStack> cir
    ) {
        // Only a full Level can be checked. Any other LevelAccessor lets the pickup go ahead. An
        // empty stack is the vanilla result for nothing picked up, so the block stays.
        if (level instanceof Level world && SableConstructs.isHardLight(world, pos)) {
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
