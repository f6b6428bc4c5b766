// Stand-in for Minecraft's BlockElement: one cuboid of a block model (corners in 0..16, faces, rotation).
package net.minecraft.client.renderer.block.model;

import java.util.Map;
import net.minecraft.core.Direction;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BlockElement {
    public final Vector3f from;
    public final Vector3f to;
    public final Map<Direction, BlockElementFace> faces;
    @Nullable
    public final BlockElementRotation rotation;
    public final boolean shade;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces,
                        @Nullable BlockElementRotation rotation, boolean shade) {
        this.from = from;
        this.to = to;
        this.faces = faces;
        this.rotation = rotation;
        this.shade = shade;
        for (Map.Entry<Direction, BlockElementFace> e : faces.entrySet()) e.getValue().uv().setMissingUv(uvsByDirection(e.getKey()));
    }

    public float[] uvsByDirection(Direction face) {
        return switch (face) {
            case DOWN -> new float[]{from.x(), 16f - to.z(), to.x(), 16f - from.z()};
            case UP -> new float[]{from.x(), from.z(), to.x(), to.z()};
            case NORTH -> new float[]{16f - to.x(), 16f - to.y(), 16f - from.x(), 16f - from.y()};
            case SOUTH -> new float[]{from.x(), 16f - to.y(), to.x(), 16f - from.y()};
            case WEST -> new float[]{from.z(), 16f - to.y(), to.z(), 16f - from.y()};
            case EAST -> new float[]{16f - to.z(), 16f - to.y(), 16f - from.z(), 16f - from.y()};
        };
    }
}
