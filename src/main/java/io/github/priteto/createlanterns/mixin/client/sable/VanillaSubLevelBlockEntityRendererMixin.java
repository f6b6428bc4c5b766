package io.github.priteto.createlanterns.mixin.client.sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.construct.ConstructWaver;
import io.github.priteto.createlanterns.client.render.HologramPatches;
import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.client.render.HologramRenderer;
import io.github.priteto.createlanterns.network.ConstructsPayload;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps Sable's per-block-entity render call on sub-levels, so construct and patch parts get size,
 * flash and waving while every other block entity is untouched.
 */
@Mixin(value = VanillaSubLevelBlockEntityRenderer.class, remap = false)
abstract class VanillaSubLevelBlockEntityRendererMixin {

    /**
     * Draws a block entity that belongs to a construct or a patch as a hologram part: scaled by its
     * current size, offset by the sub-level's waving, and skipped entirely once the part has dropped.
     * Any other block entity is rendered unchanged.
     */
    @WrapOperation(method = "renderSingleBE", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;render"
                    + "(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;)V"))
    private void createlanterns$asHardLight(BlockEntityRenderDispatcher dispatcher, BlockEntity be, float partialTick,
                                            PoseStack poseStack, MultiBufferSource bufferSource, Operation<Void> original) {
        // The construct lookup comes first, so a block entity that is both in a construct and
        // under a patch is drawn as a construct part.
        ConstructsPayload.Entry e = ClientConstructs.entry(be);
        if (e == null) {
            // A patch is drawn as our hologram. Anything else is the vanilla part.
            if (ClientPatches.hides(be.getBlockPos()))
                asPatch(dispatcher, be, partialTick, poseStack, bufferSource, original);
            else
                original.call(dispatcher, be, partialTick, poseStack, bufferSource);
            // The patch and vanilla paths return here, so none of the construct state below is
            // computed for them.
            return;
        }
        // Size and flash come from the block's own level and position; without a level the part
        // renders at full size with no flash.
        Level createlanterns$bl = be.getLevel();
        BlockPos createlanterns$bp = be.getBlockPos();
        float createlanterns$blend = createlanterns$bl != null ? HologramPieces.size(e, createlanterns$bl, createlanterns$bp, partialTick) : 1F;
        // At a scale of 0.001 or less the part would be invisible, so nothing is drawn and no pose
        // is pushed.
        if (createlanterns$blend <= 1e-3F)
            return;
        float createlanterns$flash = createlanterns$bl != null ? HologramPieces.flash(e, createlanterns$bl, createlanterns$bp, partialTick) : 0F;
        // This is the time in ticks including the partial tick. For example, game time 200 at
        // partial tick 0.25 gives 200.25, and the same value drives both the drop test and the
        // offset.
        double createlanterns$t = createlanterns$bl != null ? (double) createlanterns$bl.getGameTime() + partialTick : 0D;
        // Two-light resolution, dropping and waving all need a ClientSubLevel. Without one, all
        // three steps are skipped.
        ClientSubLevel createlanterns$ship = createlanterns$bl != null && Sable.HELPER.getContaining(createlanterns$bl, createlanterns$bp) instanceof ClientSubLevel s ? s : null;
        // A two-light entry is resolved against this block's side of the sub-level's middle.
        if (createlanterns$ship != null && e.twoLights())
            e = e.at(createlanterns$bp.getX(), HologramRenderer.middleX(createlanterns$ship));
        // A dropped part is not drawn at all.
        if (createlanterns$ship != null && ConstructWaver.isPartDropped(e, createlanterns$ship, createlanterns$bp, createlanterns$t))
            return;
        // getPartOffset fills this array, and it is only used when that call returns true.
        final float[] createlanterns$offset = new float[3];
        // The pop in finally matches this push, so the caller's pose stack stays balanced even if
        // rendering throws.
        poseStack.pushPose();
        try {
            // The waving offset is applied before the scale about the block's centre.
            if (createlanterns$ship != null
                    && ConstructWaver.getPartOffset(e, createlanterns$ship, createlanterns$bp, createlanterns$t, createlanterns$offset))
                poseStack.translate(createlanterns$offset[0], createlanterns$offset[1], createlanterns$offset[2]);
            if (createlanterns$blend != 1F) {
                // Scales about the block centre. For example, a blend of 0.5 moves corner (0,0,0)
                // to (0.25,0.25,0.25) and keeps (0.5,0.5,0.5) fixed.
                poseStack.translate(0.5F, 0.5F, 0.5F);
                poseStack.scale(createlanterns$blend, createlanterns$blend, createlanterns$blend);
                poseStack.translate(-0.5F, -0.5F, -0.5F);
            }
            // The vanilla call writes into whatever buffer source renderPart hands the callback.
            // By then the pose already carries the offset and the scale.
            HologramRenderer.renderPart(e, createlanterns$flash, createlanterns$t, bufferSource, bs ->
                    original.call(dispatcher, be, partialTick, poseStack, bs));
        } finally {
            poseStack.popPose();
        }
    }

    /** A patch's part; nothing is drawn when the block has no level or no patch entry. */
    private static void asPatch(BlockEntityRenderDispatcher dispatcher, BlockEntity be, float partialTick,
                                PoseStack poseStack, MultiBufferSource bufferSource, Operation<Void> original) {
        Level createlanterns$bl = be.getLevel();
        BlockPos createlanterns$bp = be.getBlockPos();
        ConstructsPayload.Entry createlanterns$e = createlanterns$bl != null ? ClientPatches.entry(createlanterns$bl, createlanterns$bp) : null;
        // A patch needs its level for both the entry and the size lookup, so a levelless patch
        // block draws nothing. A levelless construct part instead draws at full size.
        if (createlanterns$bl == null || createlanterns$e == null) return;
        // Patch size and flash depend only on level and position, not on the entry.
        float createlanterns$blend = HologramPatches.size(createlanterns$bl, createlanterns$bp, partialTick);
        if (createlanterns$blend <= 1e-3F)
            return;
        float createlanterns$flash = HologramPatches.flash(createlanterns$bl, createlanterns$bp, partialTick);
        double createlanterns$t = (double) createlanterns$bl.getGameTime() + partialTick;
        // Patches have no waving or dropping. Only a two-light entry is resolved, and only when a
        // sub-level contains the block.
        if (createlanterns$e.twoLights() && Sable.HELPER.getContaining(createlanterns$bl, createlanterns$bp) instanceof ClientSubLevel s)
            createlanterns$e = createlanterns$e.at(createlanterns$bp.getX(), HologramRenderer.middleX(s));
        poseStack.pushPose();
        try {
            // This is the same centred scale as for construct parts, skipped at exactly 1 so the
            // pose is left unchanged.
            if (createlanterns$blend != 1F) {
                poseStack.translate(0.5F, 0.5F, 0.5F);
                poseStack.scale(createlanterns$blend, createlanterns$blend, createlanterns$blend);
                poseStack.translate(-0.5F, -0.5F, -0.5F);
            }
            HologramRenderer.renderPart(createlanterns$e, createlanterns$flash, createlanterns$t, bufferSource, bs ->
                    original.call(dispatcher, be, partialTick, poseStack, bs));
        } finally {
            poseStack.popPose();
        }
    }
}
