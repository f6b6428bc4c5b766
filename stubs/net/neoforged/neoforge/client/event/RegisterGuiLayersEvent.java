// Stand-in for NeoForge's RegisterGuiLayersEvent: fired on the mod bus; places named HUD layers among the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<NamedLayer> layers;
    private static RegisterGuiLayersEvent last;

    /** Starts with the vanilla layers, in drawing order, each drawing nothing of its own here, and Create's. */
    public RegisterGuiLayersEvent() {
        this.layers = new ArrayList<>();
        last = this;
        for (ResourceLocation name : VanillaGuiLayers.ORDER) {
            layers.add(new NamedLayer(name, (guiGraphics, deltaTracker) -> {
            }));
        }
        // Create, loaded before the mods built on it, has put its goggle overlay above the hotbar.
        registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("create", "goggle_info"),
                com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer::renderOverlay);
    }

    /** The layers of the last registration, in drawing order (what the game's GUI draws each frame). */
    public static List<NamedLayer> registered() {
        return last == null ? List.of() : last.getLayers();
    }

    public List<NamedLayer> getLayers() {
        return List.copyOf(layers);
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(0, new NamedLayer(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other), new NamedLayer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other) + 1, new NamedLayer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(new NamedLayer(id, layer));
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No GUI layer named " + name);
    }

    private void check(ResourceLocation id) {
        for (NamedLayer layer : layers) {
            if (layer.name().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is already registered");
            }
        }
    }
}
