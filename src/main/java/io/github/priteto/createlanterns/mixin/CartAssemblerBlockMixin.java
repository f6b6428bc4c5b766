/*
 * Turns away every item used on a cart assembler that sits on a hard-light position, before
 * Create's useItemOn can act. The check ignores the item, player and hand. So rails and any other
 * item are refused alike, for every player, including one who may change the construct.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.mounted.CartAssemblerBlock;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A hard-light cart assembler ignores items used on it, so its rail is never
 * swapped.
 */
@Mixin(CartAssemblerBlock.class)
abstract class CartAssemblerBlockMixin {

    @Inject(
            method = "useItemOn",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$noRailSwappedOnHardLight(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // Only the position decides; the state, stack and hit result are not looked at.
        if (SableConstructs.isHardLight(level, pos)) {
            // PASS_TO_DEFAULT_BLOCK_INTERACTION skips the assembler's item handling and hands the
            // click on to the block's plain interaction rather than failing it.
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }
}
