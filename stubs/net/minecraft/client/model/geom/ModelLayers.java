// Stand-in for Minecraft's ModelLayers: the stock layer locations the mod names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only five locations, unlike Minecraft's class, which defines every built-in layer.
 */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "outer_armor");
    public static final ModelLayerLocation ELYTRA = main("elytra");

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), "main");
    }
}
