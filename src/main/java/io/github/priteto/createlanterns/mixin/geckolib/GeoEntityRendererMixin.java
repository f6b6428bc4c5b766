package io.github.priteto.createlanterns.mixin.geckolib;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.geckolib.HeldBones;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Swings the holding bones of a GeckoLib mob once its animations are set, and puts them back after the draw.
 *  Applied only when GeckoLib is installed in a known version (see GeckoLibMixins). */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoEntityRenderer", remap = false)
abstract class GeoEntityRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void createlanterns$begin(Entity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci, @Share("mark") LocalIntRef mark) {
        mark.set(HeldBones.begin());
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void createlanterns$end(Entity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, CallbackInfo ci, @Share("mark") LocalIntRef mark) {
        HeldBones.end(mark.get());
    }

    /** After the model's animations have set the bones for this frame, before they are drawn. */
    @Inject(method = "actuallyRender", at = @At(value = "INVOKE",
            target = "Lsoftware/bernie/geckolib/model/GeoModel;handleAnimations", shift = At.Shift.AFTER))
    private void createlanterns$pose(PoseStack poseStack, Entity entity, BakedGeoModel model, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int light,
            int overlay, int colour, CallbackInfo ci) {
        HeldBones.pose(entity, model, partialTick);
    }
}
