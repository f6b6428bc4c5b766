// Stand-in for Minecraft's CubeMap: the six panorama image locations; drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation[] images = new ResourceLocation[6];

    public CubeMap(ResourceLocation base) {
        for (int i = 0; i < 6; i++) images[i] = ResourceLocation.fromNamespaceAndPath(base.getNamespace(), base.getPath() + "_" + i + ".png");
    }

    public void render(net.minecraft.client.Minecraft minecraft, float xRot, float yRot, float alpha) {
    }
}
