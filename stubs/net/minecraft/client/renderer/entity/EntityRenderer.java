// Stand-in for Minecraft's EntityRenderer: culling by the entity's box against the frustum, light lookup; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected static final float NAMETAG_SCALE = 0.025F;
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return LightTexture.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.SKY, pos);
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum is tested; Minecraft first applies the entity's distance check,
        // noCulling and leash cases.
        AABB box = entity.getBoundingBox().inflate(0.5);
        return frustum.isVisible(box);
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /**
     * Draws nothing, unlike Minecraft, which draws the name tag when one should show.
     */
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }
}
