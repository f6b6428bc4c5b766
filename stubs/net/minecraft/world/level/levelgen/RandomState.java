// Stand-in for Minecraft's RandomState: world-generation noise state (no generation runs here).
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
