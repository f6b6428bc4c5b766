/*
 * Refuses Create's track targeting items on track that HardLightRails says blocks trains, by
 * failing useOn before it runs. Player-less uses go through unchanged, and so does sneaking with a
 * stored position. A track block is needed before the hard-light check is made.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackTargetingBlockItem;

import io.github.priteto.createlanterns.construct.HardLightRails;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Track targeting items can't be used on hard-light track that blocks trains. */
@Mixin(TrackTargetingBlockItem.class)
abstract class TrackTargetingBlockItemMixin {

  @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
  private void createlanterns$noTrainOnHardLight(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
    // Without a player there is nothing to check against, so the original useOn runs as usual.
    if (context.getPlayer() == null) {
      return;
    }
    // Sneaking with a selected position already on the item is let through to the original
    // handling, even on hard-light track.
    if (context.getPlayer().isShiftKeyDown() && context.getItemInHand().has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS)) {
      return;
    }
    // The instanceof test comes first, so blocksTrains is only asked about track blocks.
    if (context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof ITrackBlock
        && HardLightRails.blocksTrains(context.getLevel(), context.getClickedPos())) {
      // On a cancellable inject, setting a return value also skips the rest of useOn, so the item
      // reports FAIL.
      cir.setReturnValue(InteractionResult.FAIL);
    }
  }
}
