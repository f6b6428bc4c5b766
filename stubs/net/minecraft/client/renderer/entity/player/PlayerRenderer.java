// Stand-in for Minecraft's PlayerRenderer: a living renderer over a wide or slim PlayerModel, textured by the player's skin.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // No layers are added here, so armour, held items, cape and elytra are never drawn;
        // Minecraft's constructor registers those layers.
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    @Override
    public Vec3 getRenderOffset(AbstractClientPlayer player, float partialTick) {
        return player.isCrouching() ? new Vec3(0.0, player.getScale() * -2.0F / 16.0, 0.0) : super.getRenderOffset(player, partialTick);
    }

    @Override
    public void render(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        setModelProperties(player);
        super.render(player, yaw, partialTick, pose, buffers, light);
    }

    /** Poses each arm for what its hand holds. */
    private void setModelProperties(AbstractClientPlayer player) {
        HumanoidModel.ArmPose main = getArmPose(player, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose off = getArmPose(player, InteractionHand.OFF_HAND);
        if (player.getMainArm() == HumanoidArm.RIGHT) {
            model.rightArmPose = main;
            model.leftArmPose = off;
        } else {
            model.rightArmPose = off;
            model.leftArmPose = main;
        }
    }

    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only EMPTY or ITEM is chosen here, unlike Minecraft, which also picks poses for bows,
        // crossbows, shields, spyglasses and similar.
        return stack.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    protected void setupRotations(AbstractClientPlayer player, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        // Swimming and elytra flight add no tilt here, unlike Minecraft.
        super.setupRotations(player, pose, bob, yBodyRot, partialTick, scale);
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.leftArm, model.leftSleeve);
    }

    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm,
                            ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> m = getModel();
        m.attackTime = 0.0F;
        m.crouching = false;
        m.swimAmount = 0.0F;
        m.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        ResourceLocation skin = player.getSkin().texture();
        arm.render(pose, buffers.getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0.0F;
        sleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
    }
}
