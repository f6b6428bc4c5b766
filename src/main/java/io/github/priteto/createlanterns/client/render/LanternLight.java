package io.github.priteto.createlanterns.client.render;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;

/**
 * Where the lantern's light sits in the model, and the windows it shines through.
 */
public final class LanternLight {
    /** The light's origin, in model pixels. */
    public static final float CORE_X = 8.0f;
    public static final float CORE_Y = 6.4f;
    public static final float CORE_Z = 8.0f;

    /** The core cube's half-extent on X. */
    public static final float CORE_HALF_WIDTH = 2.4f;

    /** The core cube's half-extent on Y. */
    public static final float CORE_HALF_HEIGHT = 2.8f;

    /** The heart cube's half-extent on X. */
    public static final float HEART_HALF_WIDTH = 1.1f;

    /** The heart cube's half-extent on Y. */
    public static final float HEART_HALF_HEIGHT = 2.0f;

    /** A window's rectangle in model pixels, the plane it lies on, and whether it faces north. */
    public record Window(float x0, float y0, float x1, float y1, float z, boolean north) {}

    /** The front window. */
    public static final Window FRONT = new Window(6.1f, 4.9f, 10.1f, 7.9f, 0.6f, true);

    /** The back window. */
    public static final Window BACK = new Window(6.0f, 4.9f, 10.0f, 7.9f, 14.3f, false);

    /** How far the glass sits off a window's plane. */
    public static final float GLASS_OFFSET = 0.03f;

    private LanternLight() {
    }

    public static Matrix4f facing(Direction facing, Matrix4f pose) {
        // NORTH and the vertical directions keep yaw 0.
        float yaw = switch (facing) {
            case SOUTH -> 180.0f;
            case EAST -> -90.0f;
            case WEST -> 90.0f;
            default -> 0.0f;
        };

        // Rotates about the block's centre on Y, so the model stays in its cell. Changes pose
        // itself and returns it.
        return pose.translate(0.5f, 0.0f, 0.5f).rotateY((float) Math.toRadians(yaw)).translate(-0.5f, 0.0f, -0.5f);
    }
}
