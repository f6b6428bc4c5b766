package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.construct.HardLightItems;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * Skips hand renders during Iris's hand passes where the held hard-light items should not be
 * drawn in that pass.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class IrisHands {
    private IrisHands() {
    }

    // Which hands to skip is decided by PackPasses.skipsHand.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onRenderHand(RenderHandEvent event) {
        // Acts only while Iris is drawing hands.
        if (!IrisCompat.drawingHands()) {
            return;
        }

        var player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }

        // A hard-light item in either hand counts.
        boolean hardLight = HardLightItems.isHardLight(player.getMainHandItem())
            || HardLightItems.isHardLight(player.getOffhandItem());

        if (PackPasses.skipsHand(hardLight, IrisCompat.drawingSolidHands(),
                IrisCompat.seeThroughHand(event.getItemStack()))) {
            // At HIGHEST priority the cancel is set before lower-priority listeners get the event.
            event.setCanceled(true);
        }
    }

}
