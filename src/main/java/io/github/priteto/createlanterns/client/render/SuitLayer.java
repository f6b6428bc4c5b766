/*
 * Draws the suit over a player, but only when the player has ring state and is not invisible.
 * SuitVisuals.look decides whether anything shows; a null look skips drawing. The layer picks the
 * slim or wide suit model to match the skin. It copies the parent model's pose into that model,
 * then renders every suit part. Emissive lighting is used only in the world pass, and not while
 * the flight mask is being drawn.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;

public class SuitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public SuitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                     EntityModelSet models) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Reads the attachment without creating it, so players who never had ring state are
        // skipped.
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null || player.isInvisible()) {
            return;
        }

        SuitVisuals.Look look = SuitVisuals.look(player, state, partialTick);
        if (look == null) {
            return;
        }

        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        HumanoidModel<AbstractClientPlayer> model = SuitVisuals.model(slim);
        // Must run before rendering so the suit's head and limbs follow this frame's animated
        // pose. Otherwise the suit would use whatever pose that model last held.
        getParentModel().copyPropertiesTo(model);
        // emissive only in the world pass, and not while the flight mask is drawn
        boolean emissive = RingRenderer.inWorldPass() && !FlightAura.drawingMask();
        SuitVisuals.render(poseStack, buffers, player, state, look, model,
                SuitVisuals.Part.values(), slim, light, emissive);
    }
}
