/*
 * Draws the Lantern Ring, and any suit shell, on the first-person arm of a player who carries
 * RingState. The event handler checks whether this arm needs custom drawing. That happens when the
 * ring is worn and this is the main arm, or when SuitVisuals returns a look. drawArm then poses
 * the player model neutrally and hides a covered sleeve. It draws arm, sleeve, suit shell and
 * rings inside the EntityModelFeatures first-person markers. Each ring is drawn as backing, band
 * and glow, and only the worn ring records an anchor point.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.RingVisuals;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.grip.EntityModelFeatures;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Lantern Ring onto the first-person arm, straight from {@link RenderArmEvent} for the
 * arm it sits on, together with any suit part covering that arm.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class FirstPersonRing {

    private FirstPersonRing() {}

    /**
     * Takes over the arm when it wears the ring or shows a suit part; otherwise the event is left
     * to the game.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // Players with no ring attachment are skipped entirely, so they get the game's normal
        // hand.
        RingState ring = player.getExistingDataOrNull(GLAttachments.RING);
        if (ring == null) return;
        boolean left = event.getArm() == HumanoidArm.LEFT;
        // The ring sits on the main arm: with a right main arm, the RIGHT event gives left=false
        // and false==false, so wearsRing is true.
        boolean wearsRing =
                ring.isWorn() && left == (player.getMainArm() == HumanoidArm.LEFT);
        float partialTick = Minecraft.getInstance()
                .getTimer()
                .getGameTimeDeltaPartialTick(false);
        boolean any = wearsRing
                || SuitVisuals.look(player, ring, partialTick) != null;
        // Returning here leaves the event uncancelled, so the game draws the plain arm.
        if (!any) return;
        if (drawArm(
                event.getPoseStack(),
                event.getMultiBufferSource(),
                event.getPackedLight(),
                player,
                left)) {
            // Cancels only after our own draw succeeded; if drawArm returned false, the game still
            // draws the arm.
            event.setCanceled(true);
        }
    }

    /**
     * Draws {@code left}'s arm — the suit part if it wears one, the ring if it is the
     * worn arm, the sleeve either way — and cancels nothing. Returns {@code false} only when
     * the player's renderer is not a {@link PlayerRenderer}.
     */
    public static boolean drawArm(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            AbstractClientPlayer player,
            boolean left) {
        // Only a PlayerRenderer exposes the PlayerModel whose arm and sleeve parts are drawn
        // below.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer playerRenderer)) {
            return false;
        }
        RingState ring = player.getExistingDataOrNull(GLAttachments.RING);
        // Recomputed here with a null check, because drawArm is public and may be called without
        // the handler's earlier checks.
        boolean ringArm = ring != null
                && ring.isWorn()
                && left == (player.getMainArm() == HumanoidArm.LEFT);
        float partialTick = Minecraft.getInstance()
                .getTimer()
                .getGameTimeDeltaPartialTick(false);
        // Without ring state there is no suit look, so only the arm and sleeve are drawn.
        SuitVisuals.Look suit = ring != null ? SuitVisuals.look(player, ring, partialTick) : null;

        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        ModelPart part = left ? model.leftArm : model.rightArm;
        ModelPart sleeve = left ? model.leftSleeve : model.rightSleeve;

        // Same arm pose as the vanilla first-person hand.
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        // All-zero animation inputs give the resting pose, with no walk swing or head turn.
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // Zeroing xRot after setupAnim drops any pitch that setupAnim left on the arm and its
        // sleeve, so both point straight.
        part.xRot = 0.0F;
        sleeve.xRot = 0.0F;
        // A suit part covering the arm hides the sleeve.
        sleeve.visible = player.isModelPartShown(
                        left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE)
                && !SuitVisuals.coversSleeve(
                        suit,
                        left
                                ? SuitVisuals.Part.LEFT_ARM
                                : SuitVisuals.Part.RIGHT_ARM);

        // The flag from begin is passed to end in the finally block, so the marker is closed even
        // if drawing throws.
        boolean marked = EntityModelFeatures.beginFirstPersonArm();
        try {
            drawArmAndRing(
                    poseStack, buffers, light, player, left,
                    ring, ringArm, partialTick, suit, part, sleeve);
        } finally {
            EntityModelFeatures.endFirstPersonArm(marked);
        }
        return true;
    }

    /** The arm draw itself, run inside the first-person arm marker. */
    private static void drawArmAndRing(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            AbstractClientPlayer player,
            boolean left,
            RingState ring,
            boolean ringArm,
            float partialTick,
            SuitVisuals.Look suit,
            ModelPart part,
            ModelPart sleeve) {
        // The arm is opaque, so it uses a solid layer; the sleeve overlay can have transparent
        // pixels, so it uses a translucent layer.
        ResourceLocation skin = player.getSkin().texture();
        part.render(
                poseStack,
                buffers.getBuffer(RenderType.entitySolid(skin)),
                light,
                OverlayTexture.NO_OVERLAY);
        sleeve.render(
                poseStack,
                buffers.getBuffer(RenderType.entityTranslucent(skin)),
                light,
                OverlayTexture.NO_OVERLAY);
        // Slim skins have narrower arms, so the suit model and ring positions are picked to match.
        boolean slim =
                player.getSkin().model() == PlayerSkin.Model.SLIM;
        if (suit != null) {
            SuitVisuals.Part shellPart =
                    left ? SuitVisuals.Part.LEFT_ARM : SuitVisuals.Part.RIGHT_ARM;
            HumanoidModel<AbstractClientPlayer> shellModel =
                    SuitVisuals.model(slim);
            ModelPart shellArm = SuitVisuals.of(shellModel, shellPart);
            // Copying the player arm's pose puts the shell arm exactly over the drawn arm.
            shellArm.copyFrom(part);
            shellArm.visible = true;
            // Pack-hand mode is entered only if PackLight reports it, and is always left in
            // finally, so the mode never leaks past this draw.
            boolean hand = PackLight.isPackHand();
            if (hand) {
                PackLight.beginHand();
            }
            try {
                SuitVisuals.render(
                        poseStack, buffers, player, ring, suit, shellModel,
                        SuitVisuals.alone(shellPart), slim, light, false);
            } finally {
                if (hand) {
                    PackLight.endHand();
                }
            }
        }
        // A non-ring arm stops after its sleeve and suit part.
        if (!ringArm) return;
        float glow = RingVisuals.of(player).glow(player, ring, partialTick);
        // The same lift and glow are shared by both rings, so they rise and shine together.
        float lift = RingRenderer.lift(player, ring, left, partialTick);
        poseStack.pushPose();
        // Work in the arm part's frame.
        part.translateAndRotate(poseStack);
        // The worn ring on the first finger, the other ring on the next.
        ring(poseStack, buffers, light, slim, left, 0, lift, glow,
                RingEffects.spectrum(player), true);
        // A second ring is drawn only if the other stack holds a RingItem; it sits on finger 1,
        // uses its own spectrum and records no anchor.
        if (ring.other().getItem() instanceof RingItem otherRing) {
            ring(poseStack, buffers, light, slim, left, 1, lift, glow,
                    otherRing.spectrum(), false);
        }
        poseStack.popPose();
    }

    /** One ring, its backing and its glow, at its finger's place in the hand's frame. */
    private static void ring(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            boolean slim,
            boolean left,
            int finger,
            float lift,
            float glow,
            Spectrum spectrum,
            boolean anchor) {
        // Fresh matrices are passed in to hold the ring's placement and its backing's placement
        // for this finger.
        Matrix4f fit = RingRenderer.inView(slim, left, finger, lift, new Matrix4f());
        Matrix4f behind =
                RingRenderer.behindInView(slim, left, finger, lift, new Matrix4f());
        boolean hand = PackLight.isPackHand();
        if (hand) PackLight.beginHand();
        try {
            // The backing is drawn before the band so the ring appears in front of it.
            RingRenderer.renderBehind(poseStack.last(), buffers, behind, glow, spectrum);
        } finally {
            if (hand) PackLight.endHand();
        }
        RingRenderer.renderRing(poseStack, buffers, light, fit, glow, spectrum, true);
        // The camera is needed only when not in pack-hand mode, for its left and up vectors.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Under the pack hand the glow faces the screen axes; otherwise the camera's.
        if (hand) {
            PackLight.beginHand();
            try {
                RingRenderer.renderGlowImmediate(poseStack.last(), buffers, fit, glow,
                        spectrum, RingRenderer.SCREEN_LEFT,
                        RingRenderer.SCREEN_UP, true);
            } finally {
                PackLight.endHand();
            }
        } else {
            RingRenderer.renderGlowImmediate(poseStack.last(), buffers, fit, glow,
                    spectrum, camera.getLeftVector(), camera.getUpVector(), true);
        }
        if (anchor) {
            // The signet point is taken through the arm pose and then the model-view matrix,
            // giving the first-person anchor that RingAnchors records.
            Vector3f endPart = RingRenderer.signet(fit, new Vector3f());
            Matrix4f local = poseStack.last().pose();
            Vector3f world = local.transformPosition(endPart);
            org.joml.Matrix4fc modelView = RenderSystem.getModelViewMatrix();
            RingAnchors.captureFirstPerson(modelView.transformPosition(world));
        }
    }
}
