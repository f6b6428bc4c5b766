// Stand-in for Minecraft's BlockElementFace: one face of a model element.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;
import org.jetbrains.annotations.Nullable;

public record BlockElementFace(@Nullable Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
    public static final int NO_TINT = -1;
}
