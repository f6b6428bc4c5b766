// Stand-in for Minecraft's PanoramaRenderer: spins a CubeMap; drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphics;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;
    private float bob;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    /**
     * This only advances the spin. Minecraft also draws the cube map.
     */
    public void render(GuiGraphics graphics, int width, int height, float fade, float partialTick) {
        spin += partialTick * 0.1F;
        bob = (float) Math.sin(spin * 0.001F) * 5.0F + 25.0F;
    }
}
