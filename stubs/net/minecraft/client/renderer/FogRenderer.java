// Stand-in for Minecraft's FogRenderer: fog modes; setupNoFog pushes the fog start out of reach in RenderSystem.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class FogRenderer {
    public static void setupNoFog() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
