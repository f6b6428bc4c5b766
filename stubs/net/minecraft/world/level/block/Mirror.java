// Stand-in for Minecraft's Mirror: a mirroring across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) return direction.getOpposite();
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) return direction.getOpposite();
        return direction;
    }

    public Rotation getRotation(Direction direction) {
        return mirror(direction) != direction ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public int mirror(int rotation, int positions) {
        int half = positions / 2;
        int r = rotation > half ? rotation - positions : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - r + positions) % positions;
            case FRONT_BACK -> (positions - r) % positions;
            default -> rotation;
        };
    }
}
