// Stand-in for Minecraft's ItemRenderer: item drawing calls that do nothing (there are no item models here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private final Minecraft minecraft;

    public ItemRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Always gives the missing model here, while Minecraft resolves the stack's own item model.
     */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return minecraft.getModelManager().getMissingModel();
    }

    /**
     * Draws nothing here, unlike Minecraft, which writes the item model to the buffers.
     */
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay, BakedModel model) {
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, @Nullable Level level, int seed) {
    }

    public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int light, int overlay, int seed) {
    }
}
