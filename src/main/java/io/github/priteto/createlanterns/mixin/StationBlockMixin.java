/*
 * Hooks the start of Create's station block item-use handler on the server, and tells the player
 * through HardLightRails.noTrain when HardLightRails.offTheRailways reports true for the station's
 * position. The callback is never cancelled, so the original handler always runs afterwards.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import io.github.priteto.createlanterns.construct.HardLightRails;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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

// 目的: 车站在硬光轨道上时拦截列车
@Mixin(value= StationBlock.class,
        remap = true)
abstract class StationBlockMixin {
    @Inject(method = "useItemOn",at = @At("HEAD"))
    private void createlanterns$noTrainOnHardLight(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Client-side calls stop here; the pattern binding supplies the ServerPlayer that noTrain
        // needs.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // Sneaking or holding a wrench skips the check entirely.
        if (player.isShiftKeyDown() || AllItems.WRENCH.isIn(stack))
        {
             return;
        }
        // Only a station block entity with an empty auto-schedule is checked; any other block
        // entity skips.
        if (level.getBlockEntity(pos) instanceof StationBlockEntity station&&station.getAutoSchedule().isEmpty()){
             if (HardLightRails.offTheRailways(level,pos))
             {
                 // This only notifies the player; nothing here blocks the train assembly that
                 // follows.
                 HardLightRails.noTrain(serverPlayer);
             }
        }
    }
}
