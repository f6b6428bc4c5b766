// Stand-in for Minecraft's HumanoidModel: head, hat, body, arms and legs with arm poses; setupAnim turns the head and swings the limbs.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f, grow),
                PartPose.offset(0f, yOffset, 0f));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f, grow.extend(0.5f)),
                PartPose.offset(0f, yOffset, 0f));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4f, 0f, -2f, 8f, 12f, 4f, grow),
                PartPose.offset(0f, yOffset, 0f));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3f, -2f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(-5f, 2f + yOffset, 0f));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1f, -2f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(5f, 2f + yOffset, 0f));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(-1.9f, 12f + yOffset, 0f));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(1.9f, 12f + yOffset, 0f));
        return mesh;
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Draws every head and body part at full size, whereas Minecraft's version shrinks and shifts
     * the head and body for young entities.
     */
    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (ModelPart p : headParts()) p.render(pose, consumer, light, overlay, color);
        for (ModelPart p : bodyParts()) p.render(pose, consumer, light, overlay, color);
    }

    /**
     * Sets only head yaw and pitch, a limb swing and the hat pose. The entity, ageInTicks,
     * crouching, swimAmount and the arm poses are ignored, whereas Minecraft's version uses them
     * for riding, crouching, swimming, held-item poses and idle arm bobbing.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180f);
        head.xRot = headPitch * ((float) Math.PI / 180f);
        float swing = (float) Math.cos(limbSwing * 0.6662f) * limbSwingAmount;
        rightArm.xRot = swing;
        leftArm.xRot = -swing;
        rightLeg.xRot = -swing * 1.4f;
        leftLeg.xRot = swing * 1.4f;
        hat.copyFrom(head);
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.crouching = crouching;
        other.swimAmount = swimAmount;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    protected ModelPart getArm(HumanoidArm side) {
        return side == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    @Override
    public ModelPart getHead() {
        return head;
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack pose) {
        getArm(side).translateAndRotate(pose);
    }

    public enum ArmPose {
        EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false), CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

        public boolean isTwoHanded() {
            return twoHanded;
        }
    }
}
