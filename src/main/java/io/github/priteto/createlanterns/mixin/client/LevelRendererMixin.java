/*
 * Wraps the single dispatcher render call inside LevelRenderer.renderEntity. Entities with no
 * construct entry are drawn as usual. Otherwise HologramPieces supplies a grow scale and flash,
 * and inside a Sable client sublevel, ConstructWaver can hide the part or sway it. The pose
 * changes happen inside a push/pop pair, and HologramRenderer.renderPart decides which buffer
 * source the original call draws into.
 */
package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ConstructWaver;
import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.client.render.HologramRenderer;
import io.github.priteto.createlanterns.network.ConstructsPayload;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Draws entities that belong to a construct in hard light, scaled and offset with their construct. */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    @WrapOperation(method = "renderEntity", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void createlanterns$asHardLight(EntityRenderDispatcher dispatcher, Entity entity, double x, double y,
            double z, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            Operation<Void> original) {
        // A null entry means the entity belongs to no construct, so vanilla rendering runs
        // unchanged.
        ConstructsPayload.Entry construct = ClientConstructs.entry(entity);
        if (construct == null) {
            original.call(dispatcher, entity, x, y, z, yaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        BlockPos pos = entity.blockPosition();
        float scale = HologramPieces.size(construct, entity.level(), pos, partialTick);
        // A scale of 0.001 or less is treated as invisible, so nothing is drawn, not even through
        // the original call.
        if (scale <= 0.001F) return;
        float flash = HologramPieces.flash(construct, entity.level(), pos, partialTick);
        // Game ticks plus the partial tick give a smooth time value, which the waver and renderer
        // use in the same way.
        double gameTime = (double) entity.level().getGameTime() + partialTick;

        // The rig is null outside a client sublevel, and then both the drop and sway checks are
        // skipped.
        ClientSubLevel rig = Sable.HELPER.getContaining(entity.level(), pos) instanceof ClientSubLevel sub ? sub : null;
        // dropped parts are not drawn
        if (rig != null && ConstructWaver.isPartDropped(construct, rig, pos, gameTime)) return;

        // getPartOffset fills this array, and it is only applied when that call returns true.
        float[] sway = new float[3];
        poseStack.pushPose();
        // The finally block pops the pose even if rendering throws, which keeps the caller's
        // PoseStack balanced.
        try {
            if (rig != null && ConstructWaver.getPartOffset(construct, rig, pos, gameTime, sway)) {
                poseStack.translate(sway[0], sway[1], sway[2]);
            }

            // scale around the centre of the entity's block
            if (scale != 1.0F) {
                // Here x is the entity's position relative to the camera, so subtracting the
                // lerped entity position leaves minus the camera position. Adding the block centre
                // gives that centre relative to the camera. For example, with the camera at 100,
                // the entity lerped to 104.3 and block 104, x is 4.3 and px is 4.3 - 104.3 + 104.5
                // = 4.5.
                double px = x - Mth.lerp(partialTick, entity.xOld, entity.getX()) + pos.getX() + 0.5;
                double py = y - Mth.lerp(partialTick, entity.yOld, entity.getY()) + pos.getY() + 0.5;
                double pz = z - Mth.lerp(partialTick, entity.zOld, entity.getZ()) + pos.getZ() + 0.5;
                // Translating to the pivot, scaling, and translating back scales the entity about
                // that block centre rather than about the camera.
                poseStack.translate(px, py, pz);
                poseStack.scale(scale, scale, scale);
                poseStack.translate(-px, -py, -pz);
            }

            // The original render is handed to renderPart as a callback taking a buffer source.
            // The entity's geometry goes into whichever source renderPart passes in, while the
            // pose, light and other arguments stay as they came.
            HologramRenderer.renderPart(construct, flash, gameTime, bufferSource, hardBufferSource ->
                    original.call(dispatcher, entity, x, y, z, yaw, partialTick, poseStack, hardBufferSource, packedLight));
        } finally {
            poseStack.popPose();
        }
    }
}
