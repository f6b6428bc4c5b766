// Stand-in for Sable's sub-level block entity renderer: hands each block entity of a sub-level to the block entity render dispatcher.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VanillaSubLevelBlockEntityRenderer {
    /** Draws one block entity of a sub-level, in the pose already set up for that sub-level. */
    public void renderSingleBE(BlockEntityRenderDispatcher dispatcher, BlockEntity blockEntity, float partialTick,
                               PoseStack poseStack, MultiBufferSource bufferSource) {
        dispatcher.render(blockEntity, partialTick, poseStack, bufferSource);
    }
}
