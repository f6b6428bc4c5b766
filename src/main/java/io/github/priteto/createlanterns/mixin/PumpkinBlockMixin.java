/*
 * Stops item use on a pumpkin on hard light at the start, so its normal item handling, such as
 * carving with shears, never runs.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.PumpkinBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A pumpkin on hard light gives no seeds: item use on it falls through to
 * the default interaction.
 */
@Mixin(PumpkinBlock.class)
abstract class PumpkinBlockMixin {

    /**
     * Checked at HEAD, before the pumpkin looks at the held item, so every item is turned away.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void createlanterns$noSeedsFromHardLight(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // This result sends the interaction on to the block's no-item handling instead of ending
        // it as used.
        if (SableConstructs.isHardLight(level, pos)) {
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }
}
