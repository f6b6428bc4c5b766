/*
 * Bucket pickup of fluid at a hard-light position returns an empty stack, which the bucket treats
 * as nothing picked up, so the fluid block stays.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hard-light fluid cannot be picked up with a bucket.
 */
@Mixin(LiquidBlock.class)
abstract class LiquidBlockMixin {

    /**
     * The player may be null, as with dispensers, so the check does not depend on it.
     */
    @Inject(method = "pickupBlock", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noBucketOfHardLight(@Nullable Player player, LevelAccessor level,
                                                    BlockPos pos, BlockState state,
                                                    CallbackInfoReturnable<ItemStack> cir) {
        // Only a full Level can be checked; any other LevelAccessor, such as a world-generation
        // region, skips the guard and picks up normally.
        if (level instanceof Level world && SableConstructs.isHardLight(world, pos)) {
            // An empty result leaves the fluid block in place and gives the bucket nothing.
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
