/*
 * Brackets each TACZ gun model render with HardLightGunLooks.begin(gun) before the draw and
 * HardLightGunLooks.end() after it, so the hard-light look is active for exactly that draw. Both
 * render overloads get the same wrapper. @Pseudo and require = 0 let the mixin apply only when the
 * TACZ class and a matching signature exist; otherwise nothing is injected and loading does not
 * fail.
 */
package io.github.priteto.createlanterns.mixin.tacz;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.render.HardLightGunLooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/// Wraps the TACZ gun model's render calls so the hard-light look is active while a gun draws.
@Pseudo
@Mixin(targets = "com.tacz.guns.client.model.BedrockGunModel", remap = false)
abstract class BedrockGunModelMixin {

    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V",
            require = 0)
    private void createlanterns$inTheRingsLight(PoseStack pose, ItemStack gun, ItemDisplayContext context,
                                      RenderType type, int light, int overlay, Operation<Void> original) {
        // begin must run before original.call so the gun stack is known while the model emits its
        // geometry.
        HardLightGunLooks.begin(gun);
        try {
            // Every argument is passed through unchanged; the wrapper only surrounds the original
            // render and never replaces it.
            original.call(pose, gun, context, type, light, overlay);
        } finally {
            // In finally so every begin is paired with an end even when the original render
            // throws.
            HardLightGunLooks.end();
        }
    }

    // Both render entry points are wrapped; either may be missing.
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;IIFFFFLnet/minecraft/client/renderer/MultiBufferSource;)V",
            require = 0)
    private void createlanterns$inTheRingsLightGivenBuffers(PoseStack pose, ItemStack gun, ItemDisplayContext context,
                                                  RenderType type, int light, int overlay, float red, float green,
                                                  float blue, float alpha, MultiBufferSource buffers,
                                                  Operation<Void> original) {
        // Same pairing as the shorter overload; this one also takes colour components and an
        // explicit buffer source.
        HardLightGunLooks.begin(gun);
        try {
            original.call(pose, gun, context, type, light, overlay, red, green, blue, alpha, buffers);
        } finally {
            // Ends even on an exception, as above.
            HardLightGunLooks.end();
        }
    }
}
