// Stand-in for Minecraft's Rotation: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    /**
     * For NONE this still reduces rotation modulo positions (18 with 16 positions gives 2);
     * Minecraft returns rotation unchanged.
     */
    public int rotate(int rotation, int positions) { return (rotation + positions * ordinal() / 4) % positions; }

    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(4)]; }
}
