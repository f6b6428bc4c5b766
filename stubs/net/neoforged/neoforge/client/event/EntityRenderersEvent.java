// Stand-in for NeoForge's EntityRenderersEvent: fired on the mod bus; registers entity and block entity renderers, model layers and added render layers.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.jetbrains.annotations.Nullable;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new HashMap<>();

        public RegisterLayerDefinitions() {
        }

        public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
            LAYERS.put(layerLocation, supplier);
        }

        public static Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() {
            return Map.copyOf(LAYERS);
        }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITIES = new HashMap<>();
        private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> BLOCK_ENTITIES = new HashMap<>();

        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> entityRendererProvider) {
            ENTITIES.put(entityType, entityRendererProvider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                BlockEntityRendererProvider<T> blockEntityRendererProvider) {
            BLOCK_ENTITIES.put(blockEntityType, blockEntityRendererProvider);
        }

        public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
            return Map.copyOf(ENTITIES);
        }

        public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
            return Map.copyOf(BLOCK_ENTITIES);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> skinMap;
        private final EntityRendererProvider.Context context;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers,
                EntityRendererProvider.Context context) {
            this.renderers = renderers;
            this.skinMap = playerRenderers;
            this.context = context;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return skinMap.keySet();
        }

        @Nullable
        public EntityRenderer<? extends net.minecraft.world.entity.player.Player> getSkin(PlayerSkin.Model skinName) {
            return skinMap.get(skinName);
        }

        @Nullable
        public EntityRenderer<?> getRenderer(EntityType<?> entityType) {
            return renderers.get(entityType);
        }

        public EntityModelSet getEntityModels() {
            return context.getModelSet();
        }

        public EntityRendererProvider.Context getContext() {
            return context;
        }
    }
}
