/*
 * Cancels a left-click attack on a toolbox when SableConstructs reports hard light at its
 * position, so the toolbox is not picked up.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.equipment.toolbox.ToolboxBlock;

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
 * A toolbox on hard light is not picked up by attacking it.
 */
@Mixin(ToolboxBlock.class)
abstract class ToolboxBlockMixin {

    /**
     * attack returns void, so cancelling at HEAD skips all of its handling.
     */
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void createlanterns$notPickedUpOffHardLight(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        CallbackInfo ci
    ) {
        // Checked on each attack, with no player or item conditions.
        if (SableConstructs.isHardLight(level, pos)) {
            ci.cancel();
        }
    }
}
