/*
 * Guards three copycat entry points on positions that HardLightWrench.isHardLight reports as hard
 * light on the server. Before a wrench or a dressing item acts, an allowed player gets the copycat
 * emptied through HardLightCopycats.empty, so the original code finds nothing to hand out. Anyone
 * else gets FAIL. Removal to a different block empties it too. After a dressing runs, the newly
 * consumed item is cleared again and returned to non-creative players.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.HardLightCopycats;
import io.github.priteto.createlanterns.construct.HardLightWrench;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A hard-light copycat is emptied before it is wrenched, dressed or removed, so it
 * yields no material. Only a player who may change the construct there may wrench
 * or dress it.
 */
@Mixin(CopycatBlock.class)
abstract class CopycatBlockMixin {

    @Inject(
            method = "onWrenched",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$noMaterialFromHardLight(
            BlockState state, UseOnContext context, CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Client-side calls and ordinary copycats return early, so only the server applies this
        // rule and normal copycats wrench as usual.
        if (!(context.getLevel() instanceof ServerLevel level) || !HardLightWrench.isHardLight(level, context.getClickedPos())) {
            return;
        }
        if (context.getPlayer() instanceof ServerPlayer player && ConstructService.mayChange(player, level, context.getClickedPos())) {
            // Emptying first and then letting onWrenched continue keeps the wrench working while
            // leaving the original code no material to drop.
            empty(level, context.getClickedPos());
        } else {
            // FAIL stops the wrench for players without permission, and also when the context
            // carries no server player at all.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(
            method = "onRemove",
            at = @At("HEAD")
    )
    private void createlanterns$dropNothingFromHardLight(
            BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston, CallbackInfo ci
    ) {
        // state.is(newState.getBlock()) is true when only the state of the same block changes.
        // Emptying then would strip a copycat that stays, so only a real replacement or removal
        // empties it.
        if (level instanceof ServerLevel server && !state.is(newState.getBlock()) && HardLightWrench.isHardLight(server, pos)) {
            // There is no cancel here: the original onRemove still runs, but finds nothing stored
            // to drop.
            empty(level, pos);
        }
    }

    @Inject(
            method = "useItemOn",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$onlyItsMakerDressesHardLight(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // Client calls and ordinary copycats go straight on to the original useItemOn.
        if (level instanceof ServerLevel server && HardLightWrench.isHardLight(server, pos)) {
            if (player instanceof ServerPlayer bearer && ConstructService.mayChange(bearer, server, pos)) {
                // Clearing the stored material before the dressing runs means re-dressing a
                // hard-light copycat never drops its previous material.
                empty(level, pos);
            } else {
                // FAIL refuses the item outright for anyone without permission.
                cir.setReturnValue(ItemInteractionResult.FAIL);
            }
        }
    }

    // The item a dressing consumed is handed back to a non-creative player, so
    // dressing hard light costs nothing.
    @Inject(
            method = "useItemOn",
            at = @At("RETURN")
    )
    private void createlanterns$hardLightLooksCostNothing(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        if (level instanceof ServerLevel server && HardLightWrench.isHardLight(server, pos)) {
            // This hook runs after the original useItemOn, whatever it returned. An empty consumed
            // item means there is nothing to give back.
            if (level.getBlockEntity(pos) instanceof CopycatBlockEntity copycat && !copycat.getConsumedItem().isEmpty()) {
                // The copy is taken before empty, so the stack handed back does not depend on what
                // empty does to the stored one.
                ItemStack returned = copycat.getConsumedItem().copy();
                HardLightCopycats.empty(copycat);
                // A creative player receives nothing, but the block entity is emptied either way.
                if (!player.isCreative()) {
                    // placeItemBackInInventory fills the inventory where it can and drops what
                    // does not fit near the player.
                    player.getInventory().placeItemBackInInventory(returned);
                }
            }
        }
    }

    /**
     * Shared helper that does nothing when the position holds no copycat block entity, so callers
     * need not check first.
     */
    private static void empty(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof CopycatBlockEntity copycat) {
            HardLightCopycats.empty(copycat);
        }
    }
}
