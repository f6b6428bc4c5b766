/*
 * Cancels HumanoidArmorLayer.renderArmorPiece at its head for each equipment slot that
 * SuitVisuals.armourShown rejects. Nothing of that piece is drawn, while the other slots render
 * normally.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.render.SuitVisuals;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Leaves out the armour pieces the ring's suit covers. */
@Mixin(HumanoidArmorLayer.class)
abstract class HumanoidArmorLayerMixin {

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void createlanterns$underTheSuit(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity,
            EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        // The check is made per entity and per slot, so one call can hide the chestplate and still
        // let the helmet draw. Only rendering is skipped; the armour stays equipped.
        if (!SuitVisuals.armourShown(entity, slot)) ci.cancel();
    }
}
