package io.github.priteto.createlanterns.mixin.client.flywheel;

import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientPatches;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keep Flywheel from taking over a block entity that belongs to a construct or is hidden by a
 * patch, so it stays with the vanilla block entity renderer where the hologram drawing happens.
 */
@Mixin(value = VisualizationHelper.class, remap = false)
abstract class VisualizationHelperMixin {

    /**
     * This check runs before Flywheel builds a visual. Returning false means no visual is created
     * for the block entity.
     */
    @Inject(method = "tryAddBlockEntity", at = @At("HEAD"), cancellable = true)
    private static void createlanterns$keepHardLight(BlockEntity blockEntity, CallbackInfoReturnable<Boolean> cir) {
        // Constructs are looked up by the block entity and patches by its position. Either match
        // is enough to keep Flywheel away.
        if (ClientConstructs.entry(blockEntity) != null || ClientPatches.hides(blockEntity.getBlockPos()))
            cir.setReturnValue(false);
    }
}
