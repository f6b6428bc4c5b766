// Stand-in for Minecraft's HumanoidArmorLayer: draws the worn armour piece by piece on an inner or outer model; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    /**
     * The model manager is ignored here, while Minecraft uses it for the armour trim atlas.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.CHEST, light, getArmorModel(EquipmentSlot.CHEST));
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.LEGS, light, getArmorModel(EquipmentSlot.LEGS));
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.FEET, light, getArmorModel(EquipmentSlot.FEET));
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.HEAD, light, getArmorModel(EquipmentSlot.HEAD));
    }

    private void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) {
        if (entity.getItemBySlot(slot).isEmpty()) return;
        // Only the properties are copied and nothing is drawn here; Minecraft goes on to render
        // the armour model with its material textures.
        getParentModel().copyPropertiesTo(model);
    }

    private A getArmorModel(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS ? innerModel : outerModel;
    }
}
