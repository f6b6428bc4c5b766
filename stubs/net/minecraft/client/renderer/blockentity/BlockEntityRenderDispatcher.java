// Stand-in for Minecraft's BlockEntityRenderDispatcher: keeps renderers by block-entity type and runs them.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;
    private final EntityModelSet entityModelSet;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final EntityRenderDispatcher entityRenderer;
    public Camera camera;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet, BlockRenderDispatcher blockRenderDispatcher,
                                       ItemRenderer itemRenderer, EntityRenderDispatcher entityRenderer) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemRenderer = itemRenderer;
        this.entityRenderer = entityRenderer;
    }

    public BlockEntityRendererProvider.Context context() {
        return new BlockEntityRendererProvider.Context(this, blockRenderDispatcher, itemRenderer, entityRenderer, entityModelSet, font);
    }

    /** Puts the renderer for a block-entity type, as renderer registration does. */
    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context()));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null || !blockEntity.hasLevel()) return;
        // Skips the renderer's shouldRender distance test and passes full brightness, unlike
        // Minecraft, which also checks that the type fits the block state and reads the light at
        // the block's position.
        renderer.render(blockEntity, partialTick, pose, buffers, 15728880,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }
}
