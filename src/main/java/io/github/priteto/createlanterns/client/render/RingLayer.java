package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.RingVisuals;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.anim.RingMoves;
import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.Staffs;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the ring in third person on the player's arm: the worn ring, a ring
 * being handed over, a staff in hand, and a second ring on another finger.
 */
public class RingLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    // Reused per call; rendering runs on one thread.
    private static final Matrix4f FIT = new Matrix4f();
    /**
     * Separate from FIT because both matrices are live within one ring() call.
     */
    private static final Matrix4f BEHIND = new Matrix4f();
    /**
     * Scratch vector for the signet position, overwritten on every ring drawn.
     */
    private static final Vector3f GEM = new Vector3f();

    public RingLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible()) return;
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        boolean worn = state != null && state.isWorn();
        // A handover gesture can show a ring even when none is worn.
        final var hand = RingGestures.getHandoverBand(player, partialTick);
        // NONE hides the ring even when one is worn. A null band means no handover, so only a worn
        // ring is drawn.
        if (hand == RingMoves.Band.NONE || (hand == null && !worn)) return;

        boolean ringLeft = player.getMainArm() == HumanoidArm.LEFT;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        Spectrum taken = RingGestures.handedBand(player);
        // Without a worn ring, a dim fixed glow.
        float glow = worn ? RingVisuals.of(player).glow(player, state, partialTick) : 0.14f;
        Spectrum spectrum = !worn && taken != null ? taken : RingEffects.spectrum(player);

        ItemStack staff = StaffInHand.worn(state);
        if (!staff.isEmpty()) {
            boolean firstIsStaff = Staffs.isStaff(state.ring());
            StaffInHand.thirdPerson(poseStack, buffers, light, player, getParentModel(), ringLeft,
                    staff, !firstIsStaff);
            // Whichever of the two is a ring, not a staff, is still drawn on its own finger.
            if (!firstIsStaff) ring(poseStack, buffers, light, player, state, slim, ringLeft, 0, glow,
                    RingItem.spectrum(state.ring()), partialTick, false);
            if (firstIsStaff && state.other().getItem() instanceof RingItem otherRing
                    && !Staffs.isStaff(state.other()))
                ring(poseStack, buffers, light, player, state, slim, ringLeft, 1, glow,
                        otherRing.spectrum(), partialTick, true);
            // While a staff is held, the handover placement and the usual second-ring pass are
            // skipped.
            return;
        }

        // A handover to the other hand draws the ring on that arm.
        boolean left = hand == RingMoves.Band.OTHER_HAND
                ? !ringLeft : ringLeft;
        ring(poseStack, buffers, light, player, state, slim, left, 0, glow, spectrum, partialTick, false);

        // The second ring sits on the next finger of the ring hand.
        if (worn && state.other().getItem() instanceof RingItem otherRing)
            ring(poseStack, buffers, light, player, state, slim, ringLeft, 1, glow,
                    otherRing.spectrum(), partialTick, true);
    }

    /** Draws one ring on an arm's finger, with its glow, and records where
        its signet is in the world. */
    private void ring(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                      RingState state, boolean slim, boolean left, int finger, float glow, Spectrum spectrum,
                      float partialTick, boolean second) {
        ModelPart arm = left ? getParentModel().leftArm : getParentModel().rightArm;
        // A hidden arm draws nothing and leaves that ring's anchor uncaptured.
        if (!arm.visible) return;
        float lift = RingRenderer.lift(player, state, left, partialTick);
        Matrix4f fit = RingRenderer.onArm(slim, left, finger, lift, FIT);
        // In the mask pass only the ring body is drawn: no backlight, glow or anchor.
        boolean mask = FlightAura.drawingMask();

        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        if (!mask) RingRenderer.renderBehind(poseStack.last(), buffers,
                RingRenderer.behindOnArm(slim, left, finger, lift, BEHIND), glow, spectrum);
        RingRenderer.renderRing(poseStack, buffers, light, fit, glow, spectrum, !mask);
        // In the world pass the glow is queued and the signet's position captured;
        // elsewhere the glow is drawn at once.
        if (!mask) if (RingRenderer.inWorldPass()) {
            RingRenderer.queueGlow(poseStack.last().pose(), fit, glow, spectrum);
            // The pose is relative to the camera, so adding the camera's position gives the
            // signet's world position.
            Vector3f c = poseStack.last().pose().transformPosition(RingRenderer.signet(fit, GEM));
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 at = camera.add(c.x(), c.y(), c.z());
            if (second) RingAnchors.captureSecond(player.getId(), at);
            else RingAnchors.capture(player.getId(), at);
        } else RingRenderer.renderGlowImmediate(poseStack.last(), buffers, fit, glow, spectrum,
                RingRenderer.SCREEN_LEFT, RingRenderer.SCREEN_UP, false);
        // Matches the push above, so the arm's transform never leaks into later layers.
        poseStack.popPose();
    }
}
