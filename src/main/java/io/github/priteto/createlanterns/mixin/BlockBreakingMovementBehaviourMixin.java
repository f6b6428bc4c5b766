/*
 * Hooks the start of a block-breaking contraption's canBreak check and answers false whenever
 * HardLightMachines.grinds reports the target as hard light being ground on. Otherwise the
 * original check runs unchanged.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

import io.github.priteto.createlanterns.construct.HardLightMachines;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block-breaking contraption does not break a block it only grinds on as hard
 * light (see {@link HardLightMachines#grinds}).
 */
@Mixin(BlockBreakingMovementBehaviour.class)
abstract class BlockBreakingMovementBehaviourMixin {

    @Inject(
            method = "canBreak",
            at = @At("HEAD"),
            cancellable = true
    )
    private void createlanterns$grindsOnHardLight(
            Level level, BlockPos breaking, BlockState state,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // The breaking position is passed as both position arguments to grinds, and the block
        // state is not consulted, so the position alone decides.
        if (HardLightMachines.grinds(level, breaking, breaking)) {
            cir.setReturnValue(false);
        }
    }
}
