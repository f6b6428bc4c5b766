/*
 * Intercepts item use on any cauldron before its own handling runs. When the cauldron is hard
 * light, empty buckets and glass bottles are always turned away, and any other item is turned away
 * unless a server-side player passes ConstructService.mayChange for that position. Cauldrons that
 * are not hard light behave as usual.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A cauldron of hard light keeps what fills it: buckets and bottles never take from it,
 * and any other item only works for a player allowed to change the construct.
 */
@Mixin(AbstractCauldronBlock.class)
abstract class AbstractCauldronBlockMixin {

    /**
     * Cancellable at HEAD so that setting a return value skips the cauldron's own filling and
     * emptying entirely.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void createlanterns$keepsWhatFillsIt(ItemStack stack, BlockState state,
            Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<ItemInteractionResult> cir) {
        if (!SableConstructs.isHardLight(level, pos))
            return;
        boolean taking = stack.is(Items.BUCKET) || stack.is(Items.GLASS_BOTTLE);
        // A level that is not a ServerLevel, such as the client's, leaves designing false.
        boolean designing = level instanceof ServerLevel server
            && player instanceof ServerPlayer bearer
            && ConstructService.mayChange(bearer, server, pos);
        // Example: a permitted player with a water bucket proceeds normally, while an empty bucket
        // is refused even for them, because taking wins.
        if (taking || !designing)
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
    }
}
