/*
 * Vetoes a block-breaking machine's canBreak when HardLightMachines.grinds reports hard light
 * between its target and its own position, and pushes back its next step by resetting the shadowed
 * countdown.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import io.github.priteto.createlanterns.construct.HardLightMachines;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block breaker grinding on hard light can't break its target and waits ten ticks
 * before trying again.
 */
@Mixin(BlockBreakingKineticBlockEntity.class)
abstract class BlockBreakingKineticBlockEntityMixin {

    /**
     * Shadowed target field: the block being broken, which may be null.
     */
    @Shadow protected BlockPos breakingPos;
    /**
     * Writing this changes the machine's own countdown to its next breaking step.
     */
    @Shadow protected int ticksUntilNextProgress;

    @Inject(method = "canBreak", at = @At("HEAD"), cancellable = true)
    private void createlanterns$grindsOnHardLight(BlockState state, float hardness,
        CallbackInfoReturnable<Boolean> cir) {
        BlockEntity self = (BlockEntity) (Object) this;
        // Without a target or a level there is nothing to test, so the original check runs.
        if (breakingPos == null || self.getLevel() == null)
            return;
        if (HardLightMachines.grinds(self.getLevel(), breakingPos, self.getBlockPos())) {
            // Refusing the break and restarting the countdown at 10 together give the ten-tick
            // wait.
            cir.setReturnValue(false);
            ticksUntilNextProgress = 10;
        }
    }
}
