/*
 * Create's fluid draining leaves construct blocks alone: each pull whose root is a construct block
 * is cancelled before it drains anything.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draining refuses to pull fluid from a construct block.
 */
@Mixin(FluidDrainingBehaviour.class)
abstract class FluidDrainingBehaviourMixin {

    /**
     * Runs at the head, so nothing is pulled; the return value is set to false.
     */
    @Inject(method = "pullNext", at = @At("HEAD"), cancellable = true)
    private void createlanterns$leavesHardLight(BlockPos root, boolean simulate,
                                                CallbackInfoReturnable<Boolean> cir) {
        BlockEntityBehaviour behaviour = (BlockEntityBehaviour) (Object) this;
        // The check uses the root being pulled from, not the position of the drain's own block.
        if (SableConstructs.isConstructBlock(behaviour.getWorld(), root)) cir.setReturnValue(false);
    }
}
