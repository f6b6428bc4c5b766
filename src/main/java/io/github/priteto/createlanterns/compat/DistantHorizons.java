package io.github.priteto.createlanterns.compat;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.ring.LandAhead;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The Distant Horizons integration: moves the position DH builds around ahead
 * of fast fliers, and tells whether it should keep building while flying.
 */
public final class DistantHorizons {
    public static final String MOD_ID = "distanthorizons";

    /** Render distance in chunks assumed when the DH config cannot be read. */
    static final int DEFAULT_RENDER_DISTANCE = 256;

    /**
     * Read once when the class loads. A null ModList counts as DH being absent.
     */
    private static final boolean LOADED = ModList.get() != null
        && ModList.get().isLoaded(MOD_ID);

    /** Whether DH should keep building while someone flies. */
    private static volatile boolean buildWhileFlying;

    /* Reflected accessors for DH's position class, resolved for the last class
     * seen and replaced together when another one shows up. */
    private static volatile Class<?> positionType;
    private static Field positionX;
    private static Field positionZ;
    private static Constructor<?> makePosition;
    private static volatile boolean warned;

    private DistantHorizons() {
    }

    public static boolean installed() {
        return LOADED;
    }

    public static boolean shouldBuildWhileFlying() {
        return buildWhileFlying;
    }

    /** Sets whether DH should keep building while someone flies. */
    public static void carried(boolean carried) {
        buildWhileFlying = carried;
    }

    /**
     * The position DH should build around: moved ahead of a fast flier near
     * it, by at most half of DH's render distance. Returns the position itself
     * when nothing moves it or DH's position class is not as expected.
     */
    public static Object ahead(@Nullable Object at) {
        if (at == null || LandAhead.ahead().isEmpty()) return at;
        try {
            Class<?> type = at.getClass();
            // Accessors are resolved only when the position class differs from the cached one.
            // positionType is set last, after the three accessors.
            if (type != positionType) {
                synchronized (DistantHorizons.class) {
                    positionX = type.getField("x");
                    positionZ = type.getField("z");
                    makePosition = type.getConstructor(int.class, int.class);
                    positionType = type;
                }
            }
            int x = positionX.getInt(at);
            int z = positionZ.getInt(at);
            // Chunks to blocks, then halved. The default of 256 chunks gives 256 × 16 × 0.5 = 2048
            // blocks.
            double[] d = ahead(x, z, LandAhead.ahead(), DhApiBridge.renderDistance() * 16.0 * 0.5);
            // floor rounds negative coordinates down: -0.5 becomes -1, not 0.
            int tx = (int) Math.floor(d[0]);
            int tz = (int) Math.floor(d[1]);
            // The original object is returned when the position does not move.
            return tx == x && tz == z ? at : makePosition.newInstance(tx, tz);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Warn once and keep DH's own position.
            if (!warned) {
                warned = true;
                CreateLanterns.LOGGER.warn(
                    "Distant Horizons' positions are not what Create: Lanterns expects"
                        + " ({}). It builds around fast fliers like it normally would",
                    e.toString());
            }
            return at;
        }
    }

    /**
     * Moves (x, z) along the lead of the nearest flier close to it, scaled
     * down so the move is at most {@code renderDistanceBlocks} long.
     */
    static double[] ahead(double x, double z, List<LandAhead.Ahead> ahead, double renderDistanceBlocks) {
        LandAhead.Ahead fly = null;
        double best = Double.POSITIVE_INFINITY;
        for (LandAhead.Ahead f : ahead) {
            double d = Math.hypot(f.x() - x, f.z() - z);
            // Only fliers within twice their speed plus a small margin count.
            if (d <= f.speed() * 2 + 4 && d < best) {
                fly = f;
                best = d;
            }
        }
        // With no flier close enough, the position is unchanged.
        if (fly == null) return new double[]{x, z};
        double speed = Math.hypot(fly.aheadX(), fly.aheadZ());
        // A lead of (3000, 4000) is 5000 long. With a 2048-block limit the scale is 0.4096, giving
        // a move of (1228.8, 1638.4). A negative limit is clamped to 0, which means no move.
        double scale = speed > renderDistanceBlocks
            ? Math.max(0, renderDistanceBlocks) / speed : 1;
        return new double[]{
            x + fly.aheadX() * scale,
            z + fly.aheadZ() * scale};
    }
}
