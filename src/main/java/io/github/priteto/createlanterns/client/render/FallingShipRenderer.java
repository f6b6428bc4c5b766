package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.calling.FallingShip;
import io.github.priteto.createlanterns.calling.ship.ShipDesign;
import io.github.priteto.createlanterns.calling.ship.ShipModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;

/**
 * Draws a falling ship from the block cells of its {@link ShipModel}, turned by the fall's own
 * pitch ({@link FallingShip#pitch}) and a small continuous roll so the fall never reads as rigid.
 */
public class FallingShipRenderer extends EntityRenderer<FallingShip> {
    private static final Direction[] DIRECTIONS = Direction.values();
    /** Reseeded before every quad lookup so models with random variants stay stable. */
    private final RandomSource random = RandomSource.create();

    public FallingShipRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The ship casts no shadow.
        shadowRadius = 0;
    }

    /**
     * The rotation {@link #render} applies to the hull: yaw, the fall's pitch and a roll driven
     * by the game clock.
     */
    public static Quaternionf turn(FallingShip ship, float partial) {
        // The modulo keeps the float time small, so the sine arguments keep their precision.
        float time = ship.level().getGameTime() % 72000 + partial;
        float pitch = (float) ship.pitch(ship.progress(partial));
        // Two sines at unrelated rates keep the roll from repeating visibly. Its size is at most
        // 0.17 radians.
        float roll = 0.12f * Mth.sin(time * 0.13f) + 0.05f * Mth.sin(time * 0.37f);
        // Yaw comes first, so the pitch and the roll act about the hull's own turned axes.
        return new Quaternionf()
                .rotationY((float) -Math.toRadians(ship.yaw()))
                .rotateX(pitch)
                .rotateZ(roll);
    }

    @Override
    public void render(FallingShip ship, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        ShipDesign d = ship.design();
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        pose.pushPose();
        pose.mulPose(turn(ship, partial));

        for (ShipModel.Cell cell : ShipModel.of(ship.band()).cells()) {
            BakedModel model = blocks.getBlockModel(cell.state());
            pose.pushPose();
            pose.translate(cell.x(), cell.y(), cell.z());
            // Cells near the nose are drawn full bright; the rest take the world's light
            int fit = cell.z() > d.nose - 3.0 ? LightTexture.FULL_BRIGHT : light;
            // Each render type of the block model is drawn in its own entity pass, only the
            // faces the cell shows plus the unculled quads
            random.setSeed(42);
            for (RenderType layer : model.getRenderTypes(cell.state(), random, ModelData.EMPTY)) {
                VertexConsumer consumer = buffers.getBuffer(RenderTypeHelper.getEntityRenderType(layer, false));
                for (Direction side : DIRECTIONS) {
                    // Faces the cell does not show are skipped.
                    if (!cell.shows(side)) continue;
                    random.setSeed(42);
                    for (BakedQuad quad : model.getQuads(cell.state(), side, random, ModelData.EMPTY, layer)) {
                        consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, fit, OverlayTexture.NO_OVERLAY);
                    }
                }
                random.setSeed(42);
                // Quads with no side are not culled by any face, so they are always drawn.
                for (BakedQuad quad : model.getQuads(cell.state(), null, random, ModelData.EMPTY, layer)) {
                    consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, fit, OverlayTexture.NO_OVERLAY);
                }
            }
            pose.popPose();
        }
        pose.popPose();
        // Runs after popPose, so the base render sees the pose without the hull's turn.
        super.render(ship, yaw, partial, pose, buffers, light);
    }

    @Override
    public boolean shouldRender(FallingShip ship, Frustum frustum, double camX, double camY, double camZ) {
        ShipDesign d = ship.design();
        // The hull reaches past the entity's box. Its largest extent plus 4 is added so it is not
        // culled early. For example, tail -10, nose 8 and halfSpan 5 give 14.
        double reach = Math.max(Math.max(-d.tail, d.nose), d.halfSpan) + 4.0;
        return ship.shouldRenderAtSqrDistance(ship.distanceToSqr(camX, camY, camZ))
                && frustum.isVisible(ship.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(FallingShip ship) {
        // Every cell is drawn from block models, which all live on the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
