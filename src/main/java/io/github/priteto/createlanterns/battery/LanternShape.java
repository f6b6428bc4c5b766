package io.github.priteto.createlanterns.battery;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The collision and selection volumes for the lanterns, given in pixels for the north-facing
 * orientation. East, south and west are the north volumes turned quarter by quarter.
 */
public final class LanternShape {

    /** North-facing boxes for the lights that have their own silhouette. */
    private static final Map<String, double[][]> BRANDS_NORTH = Map.of(
            "xbox", new double[][] {{4.5, 0.0, 5.5, 11.5, 15.0, 12.5}, {0.8, 0.0, 5.7, 4.5, 4.5, 11.7}},
            "playstation", new double[][] {{5.9, 0.0, 5.3, 12.3, 15.2, 12.7}, {2.0, 0.0, 5.7, 5.9, 4.5, 11.7}},
            "steam", new double[][] {{4.5, 0.0, 5.5, 11.5, 6.4, 12.5}, {0.8, 0.0, 5.7, 4.5, 4.5, 11.7}},
            "whatsapp", new double[][] {{4.5, 0.0, 7.5, 11.5, 11.0, 9.0}},
            "miku", new double[][] {{0.0, 0.0, 0.0, 16.0, 16.0, 16.0}});

    /** The generic north-facing boxes: {x0, y0, z0, x1, y1, z1} each. */
    private static final double[][] NORTH = {
        {4.0, 0.0, 3.5, 12.0, 2.3, 11.5},
        {4.3, 2.3, 0.2, 11.7, 9.6, 14.5},
        {3.5, 9.4, 3.0, 12.5, 13.3, 12.0},
        {0.8, 4.8, 7.7, 15.4, 16.0, 8.3}
    };

    /**
     * NORTH must be declared above this line, because static fields initialise in order and NORTH
     * would still be null here otherwise.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapes(NORTH);

    /** The shapes per light that has its own; other lights fall back to {@link #SHAPES}. */
    private static final Map<String, Map<Direction, VoxelShape>> BRAND_SHAPES = brandShapes();

    private LanternShape() {}

    private static Map<String, Map<Direction, VoxelShape>> brandShapes() {
        Map<String, Map<Direction, VoxelShape>> shapes = new HashMap<>();
        BRANDS_NORTH.forEach((light, north) -> shapes.put(light, shapes(north)));
        // The light passed to brand() must not be null, because the map from copyOf throws on null
        // lookups.
        return Map.copyOf(shapes);
    }

    private static Map<Direction, VoxelShape> shapes(double[][] north) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        // Only horizontal facings get shapes. Up and down fall back to the north shape in of() and
        // brand().
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] part : north) {
                shape = Shapes.or(shape, turned(part, facing));
            }
            // Merges the separate boxes into one shape, so later collision queries are cheaper.
            shapes.put(facing, shape.optimize());
        }
        return shapes;
    }

    public static VoxelShape of(Direction facing) {
        return SHAPES.getOrDefault(facing, SHAPES.get(Direction.NORTH));
    }

    /** {@link #of}, but for the light's own silhouette where it has one ({@link #BRANDS_NORTH}). */
    public static VoxelShape brand(String light, Direction facing) {
        // Lights missing from BRANDS_NORTH use the generic silhouette.
        Map<Direction, VoxelShape> shapes = BRAND_SHAPES.getOrDefault(light, SHAPES);
        return shapes.getOrDefault(facing, shapes.get(Direction.NORTH));
    }

    /** The north-facing box turned to {@code facing} (clockwise, as seen from above). */
    private static VoxelShape turned(double[] p, Direction facing) {
        // Height (y) is the same for every facing; only x and z turn.
        double x0 = p[0], z0 = p[2], x1 = p[3], z1 = p[5];
        return switch (facing) {
            // For example, x 4..12 and z 3.5..11.5 become x 4.5..12.5 and z 4..12.
            case EAST -> Block.box(16.0 - z1, p[1], x0, 16.0 - z0, p[4], x1);
            // A half turn mirrors both axes: x 4..12 stays 4..12, and z 3.5..11.5 becomes
            // 4.5..12.5.
            case SOUTH -> Block.box(16.0 - x1, p[1], 16.0 - z1, 16.0 - x0, p[4], 16.0 - z0);
            // x 4..12 and z 3.5..11.5 become x 3.5..11.5 and z 4..12.
            case WEST -> Block.box(z0, p[1], 16.0 - x1, z1, p[4], 16.0 - x0);
            default -> Block.box(x0, p[1], z0, x1, p[4], z1);
        };
    }
}
