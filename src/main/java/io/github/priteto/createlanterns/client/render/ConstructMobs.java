/*
 * Skips the normal draw of any living entity with a CONSTRUCT light mark. The entity is drawn
 * again through buffers that HardLightItemLooks builds from the mark's colour. A static flag lets
 * the render event from that second draw pass through untouched.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.LightMarks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Renders mobs marked as constructs through hard-light buffers in the mark's color
 * instead of their normal look.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class ConstructMobs {
    /** Set while re-rendering, so the nested render event passes through. */
    private static boolean drawing;

    private ConstructMobs() {
    }

    @SubscribeEvent
    static void onRender(RenderLivingEvent.Pre<?, ?> event) {
        // The nested renderer.render fires this event again, and returning here lets that inner
        // pass draw instead of recursing.
        if (drawing) {
            return;
        }

        LightMarks.Mark mark = LightMarks.get(event.getEntity(), LightMarks.Kind.CONSTRUCT);
        if (mark == null) {
            return;
        }

        // The normal look is cancelled, so only the hard-light version appears.
        event.setCanceled(true);

        MultiBufferSource buffers = HardLightItemLooks.construct(
                GLRegistries.byHardLight(mark.rgb()), event.getMultiBufferSource());
        drawing = true;
        try {
            draw(event.getRenderer(), event.getEntity(), event.getPartialTick(),
                    event.getPoseStack(), buffers, event.getPackedLight());
        } finally {
            // The flag is cleared even if rendering throws, or later construct mobs would pass
            // through and draw normally.
            drawing = false;
        }
    }

    private static <T extends LivingEntity> void draw(LivingEntityRenderer<T, ?> renderer, LivingEntity entity,
                                                      float partialTick, PoseStack pose, MultiBufferSource buffers,
                                                      int light) {
        // The generic method captures the renderer's entity type so the entity can be passed to
        // it, using the entity's current yaw.
        renderer.render((T) entity, entity.getYRot(), partialTick, pose, buffers, light);
    }
}
