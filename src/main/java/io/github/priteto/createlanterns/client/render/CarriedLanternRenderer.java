package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.battery.CarriedLantern;
import io.github.priteto.createlanterns.battery.TerryTheBatteryBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the lantern carried in the arm opposite the main arm: in third person through renderHeld,
 * and in first person by replacing the off-hand render.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class CarriedLanternRenderer {
    private static final float SIZE = 0.45F;

    // the lantern's handle, in item-model pixels
    private static final Vector3f HANDLE = new Vector3f(8.1F, 15.9F, 8.0F).div(16.0F);

    // the top of Terry the Battery, where it is held
    private static final Vector3f TERRY_TOP = new Vector3f(8.1F, 11.2F, 7.9F).div(16.0F);

    // grip point relative to the arm model's hand pivot
    private static final float GRIP_X = 1.0F / 16.0F;
    /**
     * That is 9/16 of a block.
     */
    private static final float GRIP_Y = 0.5625F;
    private static final float ARM_OUT = 0.1F;
    private static final float TURN_IN_THIRD_PERSON = 90.0F;

    // first-person offsets of the carrying arm
    private static final float RAISE = 0.08F;
    private static final float OUT = 0.03F;
    /**
     * That is 15 degrees.
     */
    private static final float TILT = (float) Math.PI / 12F;
    private static final float SIZE_IN_VIEW = 0.30F;
    /**
     * That is 1.5/16 of a block, toward -z in hand space.
     */
    private static final float GRIP_IN = 0.09375F;

    // distances below the fist between which the lantern is pulled nearer
    private static final float HELD_TOP = 0.075F;
    private static final float HELD_BOTTOM = 0.15F;

    // how far the lantern's lower part is pulled toward the camera
    private static final float BODY_NEARER = 0.45F;

    // share of the camera pitch the first-person lantern follows
    private static final float PITCH_FOLLOWED = 0.4F;

    private CarriedLanternRenderer() {}

    // the carried lantern shows in place of the offhand item
    public static ItemStack inOffhand(LivingEntity holder, ItemStack offhand) {
        // While carrying, the carried lantern is shown instead of whatever is really in the off
        // hand.
        return holder instanceof Player player && CarriedLantern.carrying(player)
                ? CarriedLantern.lantern(player) : offhand;
    }

    public static ItemStack inHand(LivingEntity holder, InteractionHand hand, ItemStack held) {
        // The main hand is passed through unchanged.
        return hand == InteractionHand.OFF_HAND ? inOffhand(holder, held) : held;
    }

    public static boolean isCarriedArm(Player player, HumanoidArm arm) {
        return arm == player.getMainArm().getOpposite() && CarriedLantern.carrying(player);
    }

    // moves the carrying arm slightly out from the body
    public static void poseArm(HumanoidModel<?> model, Player player) {
        HumanoidArm side = player.getMainArm().getOpposite();
        if (!isCarriedArm(player, side)) {
            return;
        }

        boolean left = side == HumanoidArm.LEFT;
        HumanoidModel.ArmPose pose = left ? model.leftArmPose : model.rightArmPose;

        // leave other arm poses alone
        if (pose != HumanoidModel.ArmPose.ITEM && pose != HumanoidModel.ArmPose.EMPTY) {
            return;
        }

        ModelPart arm = left ? model.leftArm : model.rightArm;
        // This adds to zRot rather than setting it, so it builds on the rotation the model already
        // has. The sign is mirrored so each arm swings outward.
        arm.zRot += left ? -ARM_OUT : ARM_OUT;
    }

    public static boolean renderHeld(ArmedModel model, LivingEntity holder, ItemStack stack, HumanoidArm side,
                                     PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Returning false lets the caller draw the item as usual.
        if (!(holder instanceof Player player && model instanceof HumanoidModel<?>)) {
            return false;
        }

        if (!isCarriedArm(player, side) || !CarriedLantern.isLantern(stack)) {
            return false;
        }

        boolean left = side == HumanoidArm.LEFT;

        // hangStraightDown overwrites the matrix's rotation in place, so the push and pop keep
        // that change from reaching later layers.
        poseStack.pushPose();

        // move from the hand pivot to the grip
        model.translateToHand(side, poseStack);
        poseStack.translate(left ? GRIP_X : -GRIP_X, GRIP_Y, 0.0F);

        // hang upright, turned with the body
        float yaw = Mth.rotLerp(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true),
                player.yBodyRotO, player.yBodyRot);
        // The ±90 degree turn is mirrored per side.
        hangStraightDown(poseStack.last(), 180F - yaw + (left ? TURN_IN_THIRD_PERSON : -TURN_IN_THIRD_PERSON));

        hang(poseStack, buffers, light, player, stack, SIZE);

        poseStack.popPose();
        return true;
    }

    // replaces the pose's rotation with a plain yaw, keeping its scale
    static void hangStraightDown(PoseStack.Pose pose, float facing) {
        // uniform scale of the current pose
        float scale = (float) Math.cbrt(Math.abs(pose.pose().determinant3x3()));
        Matrix3f upright = new Matrix3f().rotationY(facing * Mth.DEG_TO_RAD);
        // set3x3 leaves the translation alone, so the grip position is kept.
        pose.pose().set3x3(new Matrix3f(upright).scale(scale));
        // The normal matrix takes the rotation only, so normals stay unit length.
        pose.normal().set(upright);
    }

    // draws the offhand arm and the carried lantern in first person
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onRenderHand(RenderHandEvent event) {
        if (event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The hand drawn belongs to the camera entity, so nothing is done while viewing through
        // another entity.
        if (player == null || mc.getCameraEntity() != player) {
            return;
        }

        HumanoidArm side = player.getMainArm().getOpposite();
        if (!isCarriedArm(player, side) || !CarriedLantern.isLantern(event.getItemStack())) {
            return;
        }

        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        // The cancel comes only after every check passes. In any other case vanilla draws the off
        // hand as usual.
        event.setCanceled(true);

        boolean left = side == HumanoidArm.LEFT;
        float sign = left ? -1F : 1F;

        PoseStack poseStack = event.getPoseStack();
        // inverse of the starting pose, to read the hand relative to it
        Matrix4f toView = new Matrix4f(poseStack.last().pose()).invert();

        // draw the arm as vanilla does, raised and tilted around the resting fist
        poseStack.pushPose();
        poseStack.translate(sign * OUT, RAISE, 0.0F);
        // The axis runs from the view origin toward the resting fist. Tilting about it keeps the
        // fist on that line.
        poseStack.mulPose(new Quaternionf().rotationAxis(-sign * TILT,
                restingFist(playerRenderer, side, sign)));
        armInView(poseStack, sign, event.getEquipProgress(), event.getSwingProgress());
        if (left) {
            playerRenderer.renderLeftHand(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            playerRenderer.renderRightHand(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
        ((PlayerModel) playerRenderer.getModel()).translateToHand(side, poseStack);
        // the hand's pose relative to the starting pose
        Matrix4f hand = new Matrix4f(toView).mul(poseStack.last().pose());
        poseStack.popPose();

        Vector3f grip = hand.transformPosition(
                new Vector3f(left ? GRIP_X : -GRIP_X, GRIP_Y, -GRIP_IN));

        // Looking down 50 degrees tilts the lantern 20 degrees.
        float pitch = event.getInterpolatedPitch() * PITCH_FOLLOWED;

        poseStack.pushPose();
        poseStack.translate(grip.x, grip.y, grip.z);
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        // turn the lantern about the grip to face away from the camera
        Vector3f level = new Vector3f(grip).rotateX(-pitch * Mth.DEG_TO_RAD);
        poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(level.x, level.z)));

        // pull the lantern's lower part nearer so the body doesn't hide it
        Vector3f fist = poseStack.last().pose().transformPosition(new Vector3f());
        Vector3f up = poseStack.last().pose().transformDirection(new Vector3f(0, 1, 0)).normalize();
        MultiBufferSource buffers = event.getMultiBufferSource();
        MultiBufferSource inFront = type -> new BodyInFront(buffers.getBuffer(type), fist, up);

        hang(poseStack, inFront, event.getPackedLight(), player, event.getItemStack(), SIZE_IN_VIEW);
        poseStack.popPose();
    }

    /**
     * This is where the fist sits with no equip or swing, as a unit direction from the view
     * origin.
     */
    private static Vector3f restingFist(PlayerRenderer payerRenderer, HumanoidArm side, float sign) {
        PoseStack scratch = new PoseStack();
        armInView(scratch, sign, 0.0F, 0.0F);
        ((PlayerModel) payerRenderer.getModel()).translateToHand(side, scratch);
        return scratch.last().pose().transformPosition(new Vector3f(-sign * GRIP_X, GRIP_Y, 0.0F)).normalize();
    }

    // vanilla's first-person arm transform for the given side, equip and swing progress
    private static void armInView(PoseStack poseStack, float side, float equip, float swing) {
        float root = Mth.sqrt(swing);
        float x = -0.3F * Mth.sin(root * Mth.PI);
        float y = 0.4F * Mth.sin(root * Mth.TWO_PI);
        float z = -0.4F * Mth.sin(swing * Mth.PI);

        poseStack.translate(side * (x + 0.64000005F), y - 0.6F - equip * 0.6F, z - 0.71999997F);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * Mth.sin(root * Mth.PI) * 70.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * Mth.sin(swing * swing * Mth.PI) * -20.0F));
        poseStack.translate(side * -1.0F, 3.6F, 3.5F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(200.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        poseStack.translate(side * 5.6F, 0.0F, 0.0F);
    }

    private static void hang(PoseStack poseStack, MultiBufferSource buffers, int light,
                             Player player, ItemStack battery, float size) {
        // the point of the model that sits at the grip
        Vector3f top = TerryTheBatteryBlock.isTerry(battery) ? TERRY_TOP : HANDLE;

        // Scaling comes first, so the translate is in item units. Together with the item
        // renderer's -0.5 centering, this puts top at the grip. For HANDLE, y becomes 0.5 -
        // 0.99375 = -0.49375.
        poseStack.scale(size, size, size);
        poseStack.translate(0.5F - top.x, 0.5F - top.y, 0.5F - top.z);

        // display context NONE keeps the model's own basis
        Minecraft.getInstance().getItemRenderer().renderStatic(player, battery, ItemDisplayContext.NONE, false,
                poseStack, buffers, player.level(), light, OverlayTexture.NO_OVERLAY, player.getId());
    }

    /**
     * Pulls vertices that lie below the fist toward the camera, fully so past HELD_BOTTOM,
     * so the lantern's lower part is drawn in front of the body.
     */
    private record BodyInFront(VertexConsumer inner, Vector3f fist, Vector3f up) implements VertexConsumer {
        /**
         * Only positions are changed; every other attribute is forwarded unchanged.
         */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // distance below the fist, in item units
            float dist = -(up.x * (x - fist.x) + up.y * (y - fist.y) + up.z * (z - fist.z)) / SIZE_IN_VIEW;
            // Vertices up to HELD_TOP below the fist are left as they are, and those past
            // HELD_BOTTOM are fully pulled in. A vertex 0.036 below gives 0.12 item units, so t =
            // 0.6 and nearer = 0.67.
            float t = Mth.clamp((dist - HELD_TOP) / (HELD_BOTTOM - HELD_TOP), 0.0F, 1.0F);
            float nearer = Mth.lerp(t, 1.0F, BODY_NEARER);
            // Scaling a view-space position toward the camera origin changes only its depth, not
            // where it lands on screen.
            inner.addVertex(x * nearer, y * nearer, z * nearer);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            inner.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
}
