/*
 * On the server, and only where HardLightWrench reports hard light, this replaces Off-Road's tire
 * swap and empties the mount before its removal. The switchStacks hook settles the boolean result
 * itself in every hard-light case. The onRemove hook never cancels; it clears the inventory so the
 * original removal code finds nothing. The target is named by string and marked @Pseudo, so the
 * mixin applies only when that class is present.
 */
package io.github.priteto.createlanterns.mixin.offroad;

import dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity;
import dev.ryanhcode.offroad.index.OffroadDataComponents;

import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.HardLightPatches;
import io.github.priteto.createlanterns.construct.HardLightWrench;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On hard light, a wheel mount's tire is swapped here instead of by
 * Off-Road: the held tire is copied in without being taken from the
 * player, and only by someone allowed to change the block.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlock")
abstract class WheelMountBlockMixin {

    /**
     * Every path below this early return sets a return value, and on a cancellable hook that also
     * cancels Off-Road's own switchStacks.
     */
    @Inject(method = "switchStacks", at = @At("HEAD"), cancellable = true)
    private void createlanterns$hardLightTire(Level level, BlockPos pos, Player player,
                                              InteractionHand hand,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Client levels and positions that are not hard light fall through to the original swap
        // untouched.
        if (!(level instanceof ServerLevel server)
            || !HardLightWrench.isHardLight(server, pos)) return;

        // Only an empty hand or a tire may change the mount; every other
        // case is refused.
        var held = player.getItemInHand(hand);
        // A swap needs all five checks to pass: no patch at the position, an empty hand or a tire,
        // a ServerPlayer, ConstructService permission to change, and a WheelMountBlockEntity at
        // the position.
        if (!HardLightPatches.at(server, pos)
            && (held.isEmpty() || held.has(OffroadDataComponents.TIRE))
            && player instanceof ServerPlayer bearer
            && ConstructService.mayChange(bearer, server, pos)
            && (Object) level.getBlockEntity(pos) instanceof WheelMountBlockEntity mount) {
                // Slot 0 gets a one-item copy of the held stack, or is emptied, and the player's
                // stack is not shrunk. Holding 4 tires leaves 4 in hand and 1 on the mount, and
                // the tire already in slot 0 is overwritten, not handed back.
                mount.getInventory().setItem(0,
                    held.isEmpty() ? ItemStack.EMPTY : held.copyWithCount(1));
                // The write goes straight to the inventory, so the block entity is marked for
                // saving here and its data is sent.
                mount.setChanged();
                mount.sendData();
                // A null player makes the sound go to everyone nearby, the user included: a pickup
                // sound when clearing and an item-frame sound when fitting.
                level.playSound(null, pos,
                    held.isEmpty() ? SoundEvents.ITEM_PICKUP : SoundEvents.ITEM_FRAME_ADD_ITEM,
                    SoundSource.PLAYERS, 0.75f, 1f);
                cir.setReturnValue(true);
                return;
        }
        // Refusals answer false, so holding a stone block on hard light changes nothing and the
        // original swap never runs.
        cir.setReturnValue(false);
    }

    /**
     * Not cancellable; it only runs ahead of Off-Road's removal handling.
     */
    @Inject(method = "onRemove", at = @At("HEAD"))
    private void createlanterns$noTireFromHardLight(BlockState state, Level level, BlockPos pos,
                                                    BlockState newState, boolean isMoving,
                                                    CallbackInfo ci) {
        // Empty a hard light mount before removal so it drops no tire.
        if (level instanceof ServerLevel server && HardLightWrench.isHardLight(server, pos)
            && !state.is(newState.getBlock())
            && (Object) level.getBlockEntity(pos) instanceof WheelMountBlockEntity mount) {
                // This runs only when the block really becomes another block, not when the same
                // block changes state, and it happens before the original onRemove body.
                mount.clearContent();
        }
    }
}
