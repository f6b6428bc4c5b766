// Stand-in for Minecraft's ItemInHandLayer: draws the items held in each arm of an armed model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack left = right ? entity.getOffhandItem() : entity.getMainHandItem();
        ItemStack rightStack = right ? entity.getMainHandItem() : entity.getOffhandItem();
        if (left.isEmpty() && rightStack.isEmpty()) return;
        // Baby models are not shrunk here; Minecraft translates and halves the scale when the
        // parent model is young.
        pose.pushPose();
        renderArmWithItem(entity, rightStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, pose, buffers, light);
        renderArmWithItem(entity, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, pose, buffers, light);
        pose.popPose();
    }

    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
                                     PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        // Minecraft rotates and offsets the pose after moving to the hand, before drawing the
        // item; this code skips that, so items sit unturned at the hand.
        getParentModel().translateToHand(arm, pose);
        itemInHandRenderer.renderItem(entity, stack, context, arm == HumanoidArm.LEFT, pose, buffers, light);
        pose.popPose();
    }
}
