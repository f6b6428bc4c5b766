package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.Staffs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Draws a worn staff ring as a staff: held in the free main hand, or on the
 * back when that hand is busy. Records where the staff's orb ends up so the
 * ring's effects can start from it.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class StaffInHand {

    /** The orb's position in the staff model. */
    private static final Vector3f ORB = new Vector3f(0.49375f, 1.78125f, 0.48125f);

    /** Scale of the staff worn on the back. */
    private static final float BACK_SCALE = 0.8f;
    /** Tilt of the staff on the back towards its hand side, in degrees. */
    private static final float BACK_TILT = 35f;
    /** How far behind the body the staff sits. */
    private static final float BACK_OUT = 0.175f;
    /** How far down the back the staff sits, off the body pivot. */
    private static final float BACK_DOWN = 0.375f;
    /** Offset that centres the staff model on its hanging point. */
    private static final float STAFF_MIDDLE = 0.2375f;

    private StaffInHand() {}

    /**
     * The staff to show for a ring state: the ring if it is a staff, else the
     * second ring if two are worn and it is a staff, else nothing.
     */
    public static ItemStack worn(@Nullable RingState state) {
        // A null or unworn state shows no staff.
        if (state == null || !state.isWorn()) return ItemStack.EMPTY;
        // The first ring wins when both rings are staffs.
        if (Staffs.isStaff(state.ring())) return state.ring();
        return state.wearsTwo() && Staffs.isStaff(state.other()) ? state.other() : ItemStack.EMPTY;
    }

    /**
     * Draws the worn staff in the hand when the hand is free, else on the back.
     *
     * @param second whether this is the second ring's staff
     */
    static void thirdPerson(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, boolean left,
            ItemStack staff, boolean second) {
        // A busy hand sends the staff to the back instead, anchor included.
        if (!Staffs.handFree(player)) {
            onBack(pose, buffers, light, player, model, left, staff, second);
            return;
        }
        ModelPart arm = left ? model.leftArm : model.rightArm;
        // A hidden arm draws nothing and records no anchor.
        if (!arm.visible) return;

        // Every push here has a matching pop, so the caller gets its pose back unchanged.
        pose.pushPose();
        model.translateToHand(left ? HumanoidArm.LEFT : HumanoidArm.RIGHT, pose);
        // These turns and the shift run in order from hand space; the shift is applied in the
        // turned frame, so moving it before the turns would move the staff along other axes. The
        // side sign mirrors the one-sixteenth sideways shift.
        pose.mulPose(Axis.XP.rotationDegrees(-90));
        pose.mulPose(Axis.YP.rotationDegrees(180));
        pose.translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);

        ItemDisplayContext context = left
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer();
        renderer.renderItem(player, staff, context, left, pose, buffers, light);
        if (RingRenderer.inWorldPass() && !FlightAura.drawingMask()) {
            // The pose here is relative to the camera, so adding the camera position turns the orb
            // into a world point.
            Vector3f orb = orb(pose, player, staff, context, left);
            Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 end = eye.add(orb.x(), orb.y(), orb.z());
            // The second ring's staff has its own anchor, so the two never overwrite each other.
            if (second) {
                RingAnchors.captureSecond(player.getId(), end);
            } else {
                RingAnchors.capture(player.getId(), end);
            }
        }
        pose.popPose();
    }

    /**
     * Draws the staff on the back, tilted towards its hand side.
     */
    private static void onBack(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, boolean left,
            ItemStack staff, boolean second) {
        // A hidden body draws nothing and records no anchor.
        if (!model.body.visible) return;
        pose.pushPose();
        // Follows the torso's pose.
        model.body.translateAndRotate(pose);
        // Applied after the body transform, so these offsets are in torso space and follow its
        // turning and leaning.
        pose.translate(0, BACK_DOWN, BACK_OUT);
        // 180 degrees hangs the staff upside down; the tilt sign follows the hand side, +35 for
        // left and -35 for right.
        pose.mulPose(Axis.ZP.rotationDegrees(180f + (left ? BACK_TILT : -BACK_TILT)));
        pose.mulPose(Axis.YP.rotationDegrees(180));
        pose.scale(BACK_SCALE, BACK_SCALE, BACK_SCALE);
        // This shift comes after the scale, so it moves 0.2375 × 0.8 = 0.19 in body units.
        pose.translate(0, -STAFF_MIDDLE, 0);

        var itemRenderer = Minecraft.getInstance().getItemRenderer();
        itemRenderer.renderStatic(staff, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, player.level(), player.getId());
        if (RingRenderer.inWorldPass() && !FlightAura.drawingMask()) {
            // Only the half-block centring is applied here, as a shift of the point rather than
            // the pose translate used in orb().
            Vector3f orb = new Vector3f(ORB).sub(0.5f, 0.5f, 0.5f);
            Vector3f end3 = pose.last().pose().transformPosition(orb);
            Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 end = eye.add(end3.x(), end3.y(), end3.z());
            if (second) {
                RingAnchors.captureSecond(player.getId(), end);
            } else {
                RingAnchors.capture(player.getId(), end);
            }
        }
        pose.popPose();
    }

    /**
     * Where the orb ends up for a given display context: the model space orb
     * point pushed through the model's own display transform.
     */
    private static Vector3f orb(PoseStack pose, LivingEntity holder, ItemStack staff,
            ItemDisplayContext context, boolean left) {
        // The model is looked up for this holder and level, so the orb follows whichever model the
        // holder gets.
        BakedModel model = Minecraft.getInstance().getItemRenderer()
                .getModel(staff, holder.level(), holder, holder.getId());
        pose.pushPose();
        model.applyTransform(context, pose, left);
        // The item renderer centres models the same way.
        pose.translate(-0.5f, -0.5f, -0.5f);
        // Read before the pop, while the display transform and centring are still on the pose.
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(ORB));
        pose.popPose();
        return at;
    }

    /**
     * Raises the main arm as if holding an item while the staff is held in it.
     */
    @SubscribeEvent
    static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Only when the staff is drawn in the hand; a busy hand keeps its own arm pose.
        if (Staffs.handFree(player)
                && !worn(player.getExistingDataOrNull(GLAttachments.RING)).isEmpty()) {
            PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
            if (player.getMainArm() == HumanoidArm.LEFT) model.leftArmPose = HumanoidModel.ArmPose.ITEM;
            else model.rightArmPose = HumanoidModel.ArmPose.ITEM;
        }
    }

    /**
     * Shows the worn staff held up in the first person view, and cancels the
     * main hand's own render when that hand is empty.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onRenderHand(RenderHandEvent event) {
        // LOW priority runs this after normal-priority listeners. The off hand never shows the
        // staff.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        ItemStack staff = worn(player.getExistingDataOrNull(GLAttachments.RING));
        // A busy main hand shows its own item and no staff.
        if (staff.isEmpty() || !Staffs.handFree(player)) return;

        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        // side mirrors every sideways shift and turn for a left-handed player.
        int side = right ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();

        // Equip progress lowers the staff by up to 0.6 as it comes into hand.
        pose.translate(side * 0.56f, -0.52f + event.getEquipProgress() * -0.6f, -0.72f);
        float swing = event.getSwingProgress();
        // sweep peaks at swing √0.5 ≈ 0.71 and raise at swing 0.25, so the sideways sweep lags the
        // lift; both are 0 at swing 0 and 1.
        float sweep = Mth.sin(swing * swing * (float) Math.PI);
        float raise = Mth.sin(Mth.sqrt(swing) * (float) Math.PI);
        pose.mulPose(Axis.YP.rotationDegrees(side * (45f + sweep * -20f)));
        pose.mulPose(Axis.ZP.rotationDegrees(side * raise * -20f));
        // At the height of the swing the staff tips up by 80 degrees.
        pose.mulPose(Axis.XP.rotationDegrees(raise * -80f));
        pose.mulPose(Axis.YP.rotationDegrees(side * -45f));

        ItemDisplayContext context = right
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer();
        // The fourth argument is true for a left-handed player.
        renderer.renderItem(player, staff, context, !right, pose, event.getMultiBufferSource(), event.getPackedLight());
        // The orb in view space, through the current model view matrix.
        RingAnchors.captureFirstPerson(RenderSystem.getModelViewMatrix()
                .transformPosition(orb(pose, player, staff, context, !right)));
        // The pop comes before the cancel, so the pose is back to the caller's either way.
        pose.popPose();

        // Nothing else is drawn in the empty hand over the staff.
        if (event.getItemStack().isEmpty()) event.setCanceled(true);
    }
}
