/*
 * Makes Create's plough report a block as not breakable when HardLightMachines.grinds holds at
 * that position.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.actors.plough.PloughMovementBehaviour;

import io.github.priteto.createlanterns.construct.HardLightMachines;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A plough breaks nothing where it grinds on hard light.
 */
@Mixin(PloughMovementBehaviour.class)
abstract class PloughMovementBehaviourMixin {

    /**
     * Decided at HEAD; when the check fails, the plough's own canBreak result stands.
     */
    @Inject(method = "canBreak", at = @At("HEAD"), cancellable = true)
    private void createlanterns$grindsOnHardLight(
        Level level,
        BlockPos pos,
        BlockState state,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // The same position is passed for both position arguments.
        if (HardLightMachines.grinds(level, pos, pos)) {
            cir.setReturnValue(false);
        }
    }
}
