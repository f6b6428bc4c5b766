/*
 * Changes third-person held-item rendering in two places. First, each read of the off-hand stack
 * in ItemInHandLayer.render is replaced by what CarriedLanternRenderer.inOffhand returns, so the
 * layer goes on with that stack for the off arm. Then renderArmWithItem, called per arm, lets
 * CarriedLanternRenderer.renderHeld draw the stack itself. When it reports having drawn it, the
 * vanilla arm render is cancelled.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.render.CarriedLanternRenderer;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shows the carried lantern in the off hand in third person, hung from the carrying arm. */
@Mixin(ItemInHandLayer.class)
abstract class ItemInHandLayerMixin {

    /** Both reads of the off-hand item (whichever side the main arm is on). */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getOffhandItem()Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack createlanterns$carried(ItemStack offhand, @Local(argsOnly = true) LivingEntity holder) {
        // The substituted stack is what the rest of render sees, so any emptiness test or arm
        // choice it makes uses the carried lantern too.
        return CarriedLanternRenderer.inOffhand(holder, offhand);
    }

    /**
     * This runs at the head for each arm, before vanilla transforms the pose stack, so renderHeld
     * starts from the layer's untouched pose.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void createlanterns$hung(LivingEntity holder, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
            PoseStack poseStack, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The parent model is cast to ArmedModel so renderHeld can place the item on the arm. A
        // true result means the stack was drawn here and vanilla's item render for this arm is
        // skipped; false leaves the normal path.
        if (CarriedLanternRenderer.renderHeld((ArmedModel) ((RenderLayer<?, ?>) (Object) this).getParentModel(), holder, stack, arm,
                poseStack, buffers, light)) ci.cancel();
    }
}
