// Stand-in for Minecraft's BlockElementRotation: an element's rotation (origin in block units 0..1).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
