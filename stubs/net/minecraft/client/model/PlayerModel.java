// Stand-in for Minecraft's PlayerModel: a humanoid model with sleeves, pants, jacket, cloak and ears; wide or slim arms.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final List<ModelPart> parts;
    private final ModelPart cloak;
    private final ModelPart ear;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::entityTranslucent);
        this.slim = slim;
        this.ear = root.getChild("ear");
        this.cloak = root.getChild("cloak");
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
        this.parts = root.getAllParts().filter(p -> !p.isEmpty()).toList();
    }

    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0f);
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("ear", CubeListBuilder.create().texOffs(24, 0).addBox(-3f, -6f, -1f, 6f, 6f, 1f, grow), PartPose.ZERO);
        root.addOrReplaceChild("cloak", CubeListBuilder.create().texOffs(0, 0).addBox(-5f, 0f, -1f, 10f, 16f, 1f, grow, 1f, 0.5f),
                PartPose.offset(0f, 0f, 0f));
        float armW = slim ? 3f : 4f;
        float leftX = 5f, rightX = -5f;
        float armY = slim ? 2.5f : 2f;
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1f, -2f, -2f, armW, 12f, 4f, grow),
                PartPose.offset(leftX, armY, 0f));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-armW + 1f, -2f, -2f, armW, 12f, 4f, grow),
                PartPose.offset(rightX, armY, 0f));
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1f, -2f, -2f, armW, 12f, 4f, grow.extend(0.25f)), PartPose.offset(leftX, armY, 0f));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-armW + 1f, -2f, -2f, armW, 12f, 4f, grow.extend(0.25f)), PartPose.offset(rightX, armY, 0f));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(1.9f, 12f, 0f));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow.extend(0.25f)),
                PartPose.offset(1.9f, 12f, 0f));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow.extend(0.25f)),
                PartPose.offset(-1.9f, 12f, 0f));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32).addBox(-4f, 0f, -2f, 8f, 12f, 4f, grow.extend(0.25f)),
                PartPose.ZERO);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        List<ModelPart> out = new ArrayList<>();
        super.bodyParts().forEach(out::add);
        out.addAll(List.of(leftPants, rightPants, leftSleeve, rightSleeve, jacket));
        return out;
    }

    public void renderEars(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        ear.copyFrom(head);
        ear.x = 0f;
        ear.y = 0f;
        ear.render(pose, consumer, light, overlay);
    }

    public void renderCloak(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        cloak.render(pose, consumer, light, overlay);
    }

    /**
     * The cloak is left where it is, whereas Minecraft's version moves it when the player
     * crouches.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = visible;
        rightSleeve.visible = visible;
        leftPants.visible = visible;
        rightPants.visible = visible;
        jacket.visible = visible;
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack pose) {
        ModelPart arm = getArm(side);
        if (slim) {
            float shift = 0.5f * (side == HumanoidArm.RIGHT ? 1 : -1);
            arm.x += shift;
            arm.translateAndRotate(pose);
            arm.x -= shift;
        } else {
            arm.translateAndRotate(pose);
        }
    }

    public List<ModelPart> parts() {
        return parts;
    }
}
