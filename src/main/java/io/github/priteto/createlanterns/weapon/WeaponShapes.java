package io.github.priteto.createlanterns.weapon;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Boxes of weapon parts, given in pixels for a part facing north (its front at z 0) and turned to
 * any facing.
 */
public final class WeaponShapes {

    private WeaponShapes() {}

    /**
     * The north-facing box turned to {@code facing}: a quarter turn about y for the sides, a
     * quarter turn about x for up and down.
     */
    public static VoxelShape turned(Direction facing, double x0, double y0, double z0, double x1, double y1, double z1) {
        return switch (facing) {
            // The front at z 0 turns to x 16, and x turns into z.
            case EAST -> Block.box(16.0 - z1, y0, x0, 16.0 - z0, y1, x1);
            case SOUTH -> Block.box(16.0 - x1, y0, 16.0 - z1, 16.0 - x0, y1, 16.0 - z0);
            case WEST -> Block.box(z0, y0, 16.0 - x1, z1, y1, 16.0 - x0);
            // The front at z 0 turns to y 16, and the top turns to the south side.
            case UP -> Block.box(x0, 16.0 - z1, y0, x1, 16.0 - z0, y1);
            // The front at z 0 turns to y 0, and the top turns to the north side.
            case DOWN -> Block.box(x0, z0, 16.0 - y1, x1, z1, 16.0 - y0);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }
}
