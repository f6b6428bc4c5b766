// Stand-in for Minecraft's WorldGenLevel: what world generation may touch (no world generation runs here).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
