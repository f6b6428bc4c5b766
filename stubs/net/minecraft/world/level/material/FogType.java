// Stand-in for Minecraft's FogType: which fluid fog the camera is in (nothing is drawn here).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
