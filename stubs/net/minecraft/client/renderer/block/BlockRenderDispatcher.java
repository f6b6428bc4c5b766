// Stand-in for Minecraft's BlockRenderDispatcher: finds a state's baked model and writes its quads to consumers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.jetbrains.annotations.Nullable;

public class BlockRenderDispatcher {
    private final ModelManager models;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.getBlockModel(state);
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, @Nullable RenderType renderType) {
        // Draws the model whatever the render shape and untinted, unlike Minecraft, which skips
        // invisible shapes and takes the tint from block colors.
        BakedModel model = getBlockModel(state);
        RandomSource random = RandomSource.create(42L);
        for (RenderType type : model.getRenderTypes(state, random, data)) {
            if (renderType != null && renderType != type) continue;
            modelRenderer.renderModel(pose.last(), buffers.getBuffer(type), state, model, 1f, 1f, 1f, light, overlay, data, type);
        }
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer consumer,
                              boolean checkSides, RandomSource random) {
        renderBatched(state, pos, level, pose, consumer, checkSides, random, ModelData.EMPTY, null);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer consumer,
                              boolean checkSides, RandomSource random, ModelData data, @Nullable RenderType renderType) {
        // Ignores pos, level, checkSides and random and lights every quad at full brightness,
        // unlike Minecraft, which shades from the level with side culling.
        modelRenderer.renderModel(pose.last(), consumer, state, getBlockModel(state), 1f, 1f, 1f, 15728880,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, data, renderType);
    }

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state, FluidState fluid) {
    }
}
