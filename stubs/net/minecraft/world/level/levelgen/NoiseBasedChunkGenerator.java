// Stand-in for Minecraft's NoiseBasedChunkGenerator: the noise world generator; no world generation runs here.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator {
}
