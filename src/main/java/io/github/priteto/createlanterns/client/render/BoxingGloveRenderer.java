/*
 * Draws a boxing-glove block entity as two partial models, a spring and a fist, taken from a punch
 * pose that GlovePunch computes from the block entity's shown time. Each part is turned to the
 * block's facing, then shifted and scaled about its own pivot, in pixel units. The render box is
 * stretched along the facing so the glove still draws while it reaches out of its block.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.glove.BoxingGloveBlock;
import io.github.priteto.createlanterns.weapon.glove.BoxingGloveBlockEntity;
import io.github.priteto.createlanterns.weapon.glove.GlovePunch;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class BoxingGloveRenderer extends SafeBlockEntityRenderer<BoxingGloveBlockEntity> {
    /**
     * Turns model pixels into block units, so 16 pixels make one block; for example, a move of 8
     * pixels becomes 0.5 blocks.
     */
    private static final float PIXEL = 1 / 16f;

    // slack around the render box
    private static final double MARGIN = 0.1D;

    private static final int SEEN_WITHIN = 128;

    public BoxingGloveRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void renderSafe(BoxingGloveBlockEntity glove, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        BlockState state = glove.getBlockState();
        // The state can change before the renderer runs, and getValue throws for a property the
        // state lacks, so FACING is read only from a glove block.
        if (!(state.getBlock() instanceof BoxingGloveBlock)) {
            return;
        }

        Direction facing = state.getValue(WeaponHeadBlock.FACING);
        // Passing partialTicks lets the pose be smoothed between game ticks.
        GlovePunch.Pose pose = GlovePunch.pose(glove.shownTime(partialTicks));
        VertexConsumer solid = buffer.getBuffer(RenderType.solid());

        // The spring and fist share the solid buffer and the facing, but each has its own move,
        // scale and pivot.
        bone(WeaponModels.GLOVE_SPRING, state, facing, pose.springMove(), pose.springScale(),
                GlovePunch.SPRING_PIVOT, light, ms, solid);
        bone(WeaponModels.GLOVE_FIST, state, facing, pose.fistMove(), pose.fistScale(),
                GlovePunch.FIST_PIVOT, light, ms, solid);
    }

    /**
     * In this chain the later steps act on the vertices first. Each part is scaled about its
     * pivot, then moved in its unturned frame, then turned about the block centre. A vertex p ends
     * at pivot + scale·(p − pivot); for example, pivot z 8 and scale z 0.5 take z 16 px to 12 px.
     */
    private static void bone(PartialModel model, BlockState state, Direction facing,
                             Vec3 move, Vec3 scale, Vec3 pivot,
                             int light, PoseStack ms, VertexConsumer into) {
        CachedBuffers.partial(model, state)
                .center()
                .rotateToFace(facing)
                .uncenter()
                // offset of the part, in pixels
                .translate(move.x * PIXEL, move.y * PIXEL, move.z * PIXEL)
                // scale about the pivot
                .translate(pivot.x * PIXEL, pivot.y * PIXEL, pivot.z * PIXEL)
                .mulPose(new Matrix4f().scaling((float) scale.x, (float) scale.y, (float) scale.z))
                .translateBack(pivot.x * PIXEL, pivot.y * PIXEL, pivot.z * PIXEL)
                .light(light)
                .renderInto(ms, into);
    }


    @Override
    public int getViewDistance() {
        return SEEN_WITHIN;
    }

    // covers the glove's reach in front of and behind the block
    @Override
    public AABB getRenderBoundingBox(BoxingGloveBlockEntity glove) {
        BlockState state = glove.getBlockState();
        AABB home = new AABB(glove.getBlockPos());

        if (!(state.getBlock() instanceof BoxingGloveBlock)) {
            return home;
        }

        // Unit vector of the facing; NORTH gives (0, 0, -1).
        Vec3 outward = Vec3.atLowerCornerOf(state.getValue(WeaponHeadBlock.FACING).getNormal());

        // blocks the glove may reach ahead and behind along its facing
        int reach = 2;
        int trail = 1;

        // For a block at z 0 facing north, z −2..1 grows to −2..2, and the margin makes it
        // −2.1..2.1.
        return home.expandTowards(outward.scale(reach))
                .expandTowards(outward.scale(-trail))
                .inflate(MARGIN);
    }
}
