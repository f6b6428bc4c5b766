// Stand-in for Minecraft's LivingEntityRenderer: a model plus layers; render poses the model and writes it and its layers to the buffers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float ageInTicks = entity.tickCount + partialTick;
        float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        setupRotations(entity, pose, ageInTicks, bodyRot, partialTick, scale);
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.prepareMobModel(entity, 0f, 0f, partialTick);
        // Limb swing and its amount are passed as 0, so walking never moves the limbs here;
        // Minecraft takes both from the entity's walk animation.
        model.setupAnim(entity, 0f, 0f, ageInTicks, netHeadYaw, headPitch);
        RenderType type = getRenderType(entity, !entity.isInvisible(), false, false);
        if (type != null) {
            model.renderToBuffer(pose, buffers.getBuffer(type), light, getOverlayCoords(entity, 0f), -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(pose, buffers, light, entity, 0f, 0f, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
        pose.popPose();
    }

    /** Turns the pose to the body's yaw (dying and sleeping turns are not made here). */
    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }

    @Nullable
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (!bodyVisible && !translucent && !glowing) return null;
        // A translucent body uses entityTranslucent here and glowing never gives an outline type;
        // Minecraft uses itemEntityTranslucentCull and outline for these cases.
        return translucent ? RenderType.entityTranslucent(getTextureLocation(entity)) : model.renderType(getTextureLocation(entity));
    }
}
