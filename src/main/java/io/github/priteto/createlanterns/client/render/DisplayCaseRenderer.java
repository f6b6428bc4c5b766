package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.display.DisplayCaseBlock;
import io.github.priteto.createlanterns.display.DisplayCaseBlockEntity;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.Staffs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the ring held in a display case, resting on its cushion and tilted towards the viewer.
 * A staff is drawn instead as an item lying on its side across the case.
 */
public class DisplayCaseRenderer implements BlockEntityRenderer<DisplayCaseBlockEntity> {
    /** The ring's size across the case. */
    public static final float SIZE = 0.42f;
    /** The ring's plane rests here over the block's floor. */
    public static final float CUSHION = 0.30f;
    /** The ring tilts this far forward so it faces the viewer rather than showing its edge. */
    public static final float TILT = (float) Math.toRadians(20.0);

    /**
     * Glow strength passed to RingRenderer.renderRing for the ring in the case.
     */
    public static final float GLOW = 0.35f;
    /** The staff's scale relative to a block, so it fits inside the case. */
    public static final float STAFF_SCALE = 0.32f;
    /** How far the staff rests above the cushion. */
    public static final float STAFF_REST = 0.07f;

    /** The staff model's middle along its length, in its own item space. */
    public static final float STAFF_MIDDLE = 0.23750001f;

    public DisplayCaseRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(DisplayCaseBlockEntity shown, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        ItemStack ring = shown.ring();
        // An empty case draws nothing.
        if (ring.isEmpty()) return;
        Direction facing = shown.getBlockState().getValue(DisplayCaseBlock.FACING);
        if (Staffs.isStaff(ring)) {
            poseStack.pushPose();
            poseStack.translate(0.5f, 0.37f, 0.5f);
            poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(-facing.getStepX(), -facing.getStepZ())));
            // Rolls the staff about Z so it lies on its side across the case.
            poseStack.mulPose(Axis.ZP.rotationDegrees(90f));
            poseStack.scale(STAFF_SCALE, STAFF_SCALE, STAFF_SCALE);
            // Applied to the model first, this puts the staff's middle at the origin so the scale
            // and the 90 degree roll pivot about its centre.
            poseStack.translate(0f, -STAFF_MIDDLE, 0f);
            Minecraft.getInstance().getItemRenderer().renderStatic(ring, ItemDisplayContext.NONE, light,
                                                                  overlay, poseStack, buffers, shown.getLevel(), 0);
            poseStack.popPose();
            return;
        }
        RingRenderer.renderRing(poseStack, buffers, light,
                fit(facing, new Matrix4f()), GLOW, RingItem.spectrum(ring), true);
    }

    /**
     * Places the {@link RingGeometry worn ring} in the case: scaled to {@link #SIZE}, resting on
     * the cushion and turned and tilted to face the viewer.
     */
    public static Matrix4f fit(Direction facing, Matrix4f out) {
        RingGeometry ring = RingGeometry.worn();
        // The floor of 0.01 keeps a zero or tiny across() from giving an infinite scale, so the
        // scale is at most 0.42 / 0.01 = 42.
        float scale = SIZE / Math.max(0.01f, ring.across());
        Vector3f middle = ring.fingerAxis();
        // Lifts the ring's middle by half its scaled length, so its lower end rests on the cushion
        // with a 0.01 gap.
        float rest = CUSHION + 0.5f * ring.along() * scale + 0.01f;
        // atan2(-x, -z) gives 0 for NORTH (step z -1) and pi for SOUTH (step z +1).
        float turn = (float) Math.atan2(-facing.getStepX(), -facing.getStepZ());
        // JOML applies the last call to the model first: centre the finger axis on the origin,
        // scale, tilt forward, turn to face, then lift onto the cushion.
        return out.translation(0.5f, rest, 0.5f).rotateY(turn).rotateX(TILT)
                .scale(scale).translate(-middle.x(), -middle.y(), -middle.z());
    }

}
