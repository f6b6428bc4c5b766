/*
 * Stops a hive in hard light from letting occupants out: the release call is cut short at its
 * start and reports failure.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A hive of hard light releases no bees.
 */
@Mixin(BeehiveBlockEntity.class)
abstract class BeehiveBlockEntityMixin {

    /**
     * Static and with the full parameter list, mirroring releaseOccupant so the injection binds,
     * though only level and pos are read.
     */
    @Inject(method = "releaseOccupant", at = @At("HEAD"), cancellable = true)
    private static void createlanterns$noBeeOutOfHardLight(Level level, BlockPos pos, BlockState state,
        BeehiveBlockEntity.Occupant occupant, @Nullable List<Entity> released,
        BeehiveBlockEntity.BeeReleaseStatus status, @Nullable BlockPos flowerPos,
        CallbackInfoReturnable<Boolean> cir) {
        // Returning false tells the caller no bee left, and cancelling at HEAD means no bee entity
        // is created.
        if (SableConstructs.isHardLight(level, pos))
            cir.setReturnValue(false);
    }
}
