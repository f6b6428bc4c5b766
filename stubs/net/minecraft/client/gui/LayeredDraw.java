// Stand-in for Minecraft's LayeredDraw: an ordered list of HUD layers, each drawn in turn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public static final float Z_SEPARATION = 200.0F;
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public LayeredDraw add(LayeredDraw child, BooleanSupplier condition) {
        return add((graphics, delta) -> {
            if (condition.getAsBoolean()) child.render(graphics, delta);
        });
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        graphics.pose().pushPose();
        for (Layer layer : layers) {
            layer.render(graphics, delta);
            graphics.pose().translate(0.0F, 0.0F, Z_SEPARATION);
        }
        graphics.pose().popPose();
    }

    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
