/*
 * Cancels the clipboard's breakAndCollect at its head whenever the clipboard sits on a hard-light
 * position. The block is then neither removed nor handed to the player.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.equipment.clipboard.ClipboardBlock;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A hard-light clipboard cannot be broken off and collected.
 */
@Mixin(ClipboardBlock.class)
abstract class ClipboardBlockMixin {

    @Inject(
            method = "breakAndCollect",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$notPickedUpOffHardLight(
            BlockState state, Level level, BlockPos pos, Player player, CallbackInfo ci
    ) {
        if (SableConstructs.isHardLight(level, pos)) {
            // Cancelling this void method simply ends the call; only this collect path is cut off
            // by this hook.
            ci.cancel();
        }
    }
}
