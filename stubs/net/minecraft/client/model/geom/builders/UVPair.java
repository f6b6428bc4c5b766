// Stand-in for Minecraft's UVPair.
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
}
