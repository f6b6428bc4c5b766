package io.github.priteto.createlanterns.mixin.client.flywheel;

import dev.engine_room.flywheel.impl.FlwApiLinkImpl;

import io.github.priteto.createlanterns.client.render.HologramRenderer;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a hologram part is being drawn, report that the level does not support Flywheel
 * visualization, so the part's block entity is drawn by the vanilla renderer instead.
 */
@Mixin(value = FlwApiLinkImpl.class, remap = false)
abstract class FlwApiLinkImplMixin {

    /**
     * Runs on every visualization query, but the answer changes only while a hologram part is
     * being drawn. At any other time Flywheel's own result stands.
     */
    @Inject(method = "supportsVisualization", at = @At("HEAD"), cancellable = true)
    private void createlanterns$notForHardLight(LevelAccessor level, CallbackInfoReturnable<Boolean> cir) {
        // Forcing false sends this draw through the block entity renderer.
        if (HologramRenderer.drawingPart())
            cir.setReturnValue(false);
    }
}
