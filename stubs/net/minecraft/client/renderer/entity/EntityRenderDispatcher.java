// Stand-in for Minecraft's EntityRenderDispatcher: keeps renderers by entity type (players by skin model) and hands them out; entities without one get a renderer that draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Font font;
    private final EntityModelSet entityModels;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new HashMap<>();
    @Nullable
    private EntityRenderer<Entity> fallback;
    public Camera camera;
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(Minecraft minecraft, ItemRenderer itemRenderer, Font font, EntityModelSet entityModels) {
        this.minecraft = minecraft;
        this.itemRenderer = itemRenderer;
        this.font = font;
        this.entityModels = entityModels;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, itemRenderer, minecraft.getBlockRenderer(), itemInHandRenderer,
                minecraft.getResourceManager(), entityModels, font);
    }

    /** Puts the renderer for an entity type, as renderer registration does. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context()));
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> getSkinMap() {
        // Built on first use here; Minecraft builds player renderers with the others on resource
        // reload.
        if (playerRenderers.isEmpty()) {
            playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context(), false));
            playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context(), true));
        }
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<?> r = getSkinMap().get(player.getSkin().model());
            return (EntityRenderer<? super T>) (r != null ? r : getSkinMap().get(PlayerSkin.Model.WIDE));
        }
        EntityRenderer<?> r = renderers.get(entity.getType());
        if (r != null) return (EntityRenderer<? super T>) r;
        // An entity type without a renderer gets a shared NoopRenderer here, where Minecraft
        // returns null.
        if (fallback == null) fallback = new NoopRenderer<>(context());
        return (EntityRenderer<? super T>) fallback;
    }

    public void prepare(net.minecraft.world.level.Level level, Camera camera, Entity crosshairPickEntity) {
        // Keeps only the camera; Minecraft also stores the level, crosshair entity and camera
        // rotation.
        this.camera = camera;
    }

    public <E extends Entity> boolean shouldRender(E entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                                   double camX, double camY, double camZ) {
        return getRenderer(entity).shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose,
                                          MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        // Draws only the renderer's output; Minecraft also draws fire, shadow and hit boxes here
        // and turns exceptions into crash reports.
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return getRenderer(entity).getPackedLightCoords(entity, partialTick);
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public double distanceToSqr(Entity entity) {
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position());
    }
}
