/*
 * Injects at the head of TACZ's static tryRender and lets HardLightGunLooks.notFromTheCache(gun)
 * short-circuit it. A non-null result becomes tryRender's return value, so the cached VBO path
 * never runs for that stack. A null result leaves the method to continue normally.
 */
package io.github.priteto.createlanterns.mixin.tacz;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.render.HardLightGunLooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Keeps hard-light guns out of TACZ's cached VBO renderer.
@Pseudo
@Mixin(targets = "com.tacz.guns.client.renderer.item.ExternalGunItemVboRenderer", remap = false)
abstract class ExternalGunItemVboRendererMixin {

    // When HardLightGunLooks gives a result, it is returned before the cache is used.
    @Inject(method = "tryRender", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createlanterns$notFromTheCache(ItemStack gun, ItemDisplayContext context, boolean lod,
                                             PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                             CallbackInfoReturnable<Object> result) {
        // The return type is kept as Object so the mixin never refers to TACZ's own result type.
        Object unsupported = HardLightGunLooks.notFromTheCache(gun);
        if (unsupported != null) {
            // setReturnValue on a cancellable callback cancels the rest of tryRender and returns
            // this value instead.
            result.setReturnValue(unsupported);
        }
    }
}
