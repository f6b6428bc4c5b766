// Stand-in for Minecraft's ModelBlockRenderer: writes a baked model's quads to a consumer, flat-lit.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.jetbrains.annotations.Nullable;

public class ModelBlockRenderer {
    private static final Direction[] DIRECTIONS = Direction.values();

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay) {
        renderModel(pose, consumer, state, model, red, green, blue, light, overlay, ModelData.EMPTY, null);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay, ModelData data,
                            @Nullable RenderType renderType) {
        RandomSource random = RandomSource.create();
        for (Direction d : DIRECTIONS) {
            random.setSeed(42L);
            quads(pose, consumer, red, green, blue, model.getQuads(state, d, random, data, renderType), light, overlay);
        }
        random.setSeed(42L);
        quads(pose, consumer, red, green, blue, model.getQuads(state, null, random, data, renderType), light, overlay);
    }

    private static void quads(PoseStack.Pose pose, VertexConsumer consumer, float red, float green, float blue,
                              java.util.List<BakedQuad> quads, int light, int overlay) {
        for (BakedQuad quad : quads) {
            // Tint components pass on unclamped, unlike Minecraft, which clamps each to 0..1.
            float r = quad.isTinted() ? red : 1f, g = quad.isTinted() ? green : 1f, b = quad.isTinted() ? blue : 1f;
            consumer.putBulkData(pose, quad, r, g, b, 1f, light, overlay);
        }
    }
}
