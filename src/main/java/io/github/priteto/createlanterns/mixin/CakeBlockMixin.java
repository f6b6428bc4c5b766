/*
 * Guards two cake interactions on hard-light positions. The static eat hook passes before any
 * slice is taken, whoever acts. The useItemOn hook acts only on candle items used on hard light.
 * It lets them reach the original code only for a server-side player whom
 * ConstructService.mayChange allows at that position.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A hard-light cake cannot be eaten, and a candle cannot be set on it unless the
 * player may change the construct there.
 */
@Mixin(CakeBlock.class)
abstract class CakeBlockMixin {

    // eat() is static and also reached from the candled variants, so one hook
    // covers both.
    @Inject(
            method = "eat",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void createlanterns$notEatenOffHardLight(
            LevelAccessor levelAccessor,
            BlockPos pos,
            BlockState state,
            Player player,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // eat receives a LevelAccessor, and only a real Level can be asked whether the position is
        // hard light, so any other accessor falls through to normal eating.
        if (levelAccessor instanceof Level level && SableConstructs.isHardLight(level, pos)) {
            // PASS returns before the bite is taken, so the cake keeps its slices and the player
            // gets no food.
            cir.setReturnValue(InteractionResult.PASS);
        }
    }

    @Inject(
            method = "useItemOn",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$candledOnlyOnADesign(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // Any item that is not a candle, or any cake that is not hard light, leaves the original
        // candle logic untouched.
        if (!stack.is(ItemTags.CANDLES) || !SableConstructs.isHardLight(level, pos)) {
            return;
        }
        // designing is false on the client, where neither the level nor the player is a server
        // type.
        boolean designing = level instanceof ServerLevel server
                && player instanceof ServerPlayer bearer
                && ConstructService.mayChange(bearer, server, pos);
        if (!designing) {
            // PASS_TO_DEFAULT_BLOCK_INTERACTION skips candle placement and hands the click on to
            // the block's plain use, which on a hard-light cake reaches the blocked eat above.
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }
}
