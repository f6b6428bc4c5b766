package io.github.priteto.createlanterns.compat;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.CosmonauticsSettings;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Where a ship coming down from space lands. On ordinary worlds it is pulled toward the home of
 * someone aboard, or toward 0, 0, and kept inside the world border; lantern worlds are left to
 * {@link LanternWorlds#landNearMiddle}.
 */
public final class SpaceLandings {
    private SpaceLandings() {}

    /** Most room kept from the world border when placing a landing. */
    public static final double BORDER_MARGIN = 64.0;

    /** The share of the reach a landing keeps unchanged; past it, the distance eases toward the reach. */
    public static final double KEPT = 0.5;

    /** The players aboard the ship coming down, held on this thread for the one drop. */
    private static final ThreadLocal<List<ServerPlayer>> ABOARD = new ThreadLocal<>();
    /** Set when a drop is under way, even if who is aboard isn't known. */
    private static final ThreadLocal<Boolean> COMING_DOWN = new ThreadLocal<>();

    /**
     * Shared across threads and drops, so the missing-crew warning is logged once per run.
     */
    private static boolean warned;

    /** Marks that a ship is coming down, without knowing who is aboard. */
    public static void comingDown() {
        COMING_DOWN.set(Boolean.TRUE);
    }

    /** Marks a ship coming down, with the players aboard it. */
    public static void comingDown(MinecraftServer server, Object ship) {
        // Only the crew is held. A non-null crew is enough on its own for landNearHome to pull the
        // landing.
        comingDown(Cosmonautics.aboard(server, ship));
    }

    /** Marks a drop carrying these players. */
    public static void comingDown(List<ServerPlayer> aboard) {
        // The list is copied, so changes to the caller's list during the drop have no effect.
        // List.copyOf rejects a null list or null players.
        ABOARD.set(List.copyOf(aboard));
    }

    /** Clears what was held for the drop. */
    public static void cameDown() {
        // Both marks are per thread. Without this call after a drop, the next drop on the same
        // thread would still be pulled with the old crew.
        ABOARD.remove();
        COMING_DOWN.remove();
    }

    /**
     * Pulls a landing toward the respawn point of someone aboard who respawns in this level, or toward
     * 0, 0 otherwise, and keeps it off the world border. {@code fell} is changed in place. Lantern
     * worlds, and drops that were never marked as coming down, are left alone.
     */
    public static void landNearHome(Level level, Vector3d fell) {
        // Lantern worlds are placed by LanternWorlds.landNearMiddle instead.
        if (LanternWorlds.isLanternWorld(level)) {
            return;
        }
        List<ServerPlayer> aboard = ABOARD.get();
        if (aboard == null) {
            // No crew known: only a drop marked as coming down is pulled, and then toward 0, 0.
            if (!Boolean.TRUE.equals(COMING_DOWN.get())) {
                return;
            }
            if (!warned) {
                warned = true;
                CreateLanterns.LOGGER.warn("Create Cosmonautics brought a ship down from space but Create: Lanterns "
                        + "couldn't see who was aboard. Ships from space come down near 0, 0");
            }
            // An empty crew finds no home, so the landing is pulled toward 0, 0.
            aboard = List.of();
        }
        BlockPos home = home(level, aboard);
        CosmonauticsSettings settings = GLConfig.SERVER.cosmonautics();
        WorldBorder border = level.getWorldBorder();
        // The +0.5 aims at the middle of the home block. Landings near a home and near the origin
        // each use their own configured reach.
        double[] at = home != null
                ? land(fell.x, fell.z, home.getX() + 0.5, home.getZ() + 0.5, settings.landNearSpawn(), border)
                : land(fell.x, fell.z, 0, 0, settings.landNearOrigin(), border);
        fell.x = at[0];
        fell.z = at[1];
    }

    /** The respawn point of the first player aboard who respawns in this level, or the level's shared
     *  spawn if that player has none; null when nobody aboard respawns here. */
    @Nullable
    public static BlockPos home(Level level, List<ServerPlayer> aboard) {
        for (ServerPlayer player : aboard) {
            // The first matching player wins, even if a later one has a respawn position here and
            // this one doesn't.
            if (player.getRespawnDimension() == level.dimension()) {
                BlockPos spawn = player.getRespawnPosition();
                return spawn != null ? spawn : level.getSharedSpawnPos();
            }
        }
        return null;
    }

    /**
     * Where a landing sits on the planet's face, per axis in {@code [-1, 1]}, or null when the planet's
     * radius can't be read.
     */
    @Nullable
    public static double[] face(Level level, Object planet, Vector3d fell) {
        double radius = radiusOf(planet);
        // A radius of 0, -1 or NaN gives null instead of being divided by.
        return radius > 0 ? face(fell.x, fell.y, fell.z, radius, level.getWorldBorder()) : null;
    }

    /**
     * The landing's place across the face, per axis in {@code [-1, 1]}: its offset from the border's
     * centre over a half-width that grows with the height above the planet's bottom
     * ({@code y + radius}), half the border's size at {@code y} 0.
     *
     * @param x the landing's {@code x}
     * @param y the landing's height
     * @param z the landing's {@code z}
     * @param radius the planet's radius (must be {@code > 0})
     * @param border the level's world border
     * @return {@code [u, v]} on the face, or null when the half-width isn't positive
     */
    @Nullable
    public static double[] face(double x, double y, double z, double radius, WorldBorder border) {
        // Example: border size 1000 and radius 100 give a half-width of 500 at y 0 and 1000 at y
        // 100. At y -100 or below, or when the result is NaN, it isn't positive and the face is
        // null.
        double fromMiddle = ((y + radius) * KEPT) * border.getSize() / radius;
        if (!(fromMiddle > 0)) {
            return null;
        }
        return new double[] {
                Mth.clamp((x - border.getCenterX()) / fromMiddle, -1, 1),
                Mth.clamp((z - border.getCenterZ()) / fromMiddle, -1, 1)
        };
    }

    /**
     * Maps the unit square onto the unit disc: each axis is scaled by {@code sqrt(1 - other^2 / 2)},
     * so the corners land on the circle. Inputs are clamped to the square first.
     *
     * @param u the face position along one axis, in {@code [-1, 1]}
     * @param v the face position along the other axis, in {@code [-1, 1]}
     * @return the disc position, per axis
     */
    public static double[] disc(double u, double v) {
        double su = Mth.clamp(u, -1, 1);
        double sv = Mth.clamp(v, -1, 1);
        return new double[] {
                su * Math.sqrt(1 - sv * sv / 2.0),
                sv * Math.sqrt(1 - su * su / 2.0)
        };
    }

    /** Pulls a landing toward a centre by {@link #pulledIn}, and keeps it a margin inside the world
     *  border. A landing on the centre, or at a distance that isn't finite, lands on the centre. */
    public static double[] land(double x, double z, double cx, double cz, double reach, WorldBorder border) {
        double fx = x - cx;
        double fz = z - cz;
        double out = Math.hypot(fx, fz);
        // A landing on the centre or at a non-finite distance gets scale 0 and lands on the
        // centre. So does any landing when pulledIn gives 0.
        double scale = Double.isFinite(out) && out > 0 ? pulledIn(out, reach) / out : 0;
        // At most a quarter of the border's size, so a small world still leaves room in the middle.
        double margin = Math.min(BORDER_MARGIN, border.getSize() / 4);
        // The margin is at most a quarter of the size, so min plus margin never passes max minus
        // margin and the clamp range is never empty. Example: size 100 gives margin 25, and size
        // 1000 gives 64.
        double landX = Mth.clamp(cx + (scale > 0 ? fx * scale : 0), border.getMinX() + margin, border.getMaxX() - margin);
        double landZ = Mth.clamp(cz + (scale > 0 ? fz * scale : 0), border.getMinZ() + margin, border.getMaxZ() - margin);
        return new double[] {landX, landZ};
    }

    /** The distance after the pull: unchanged up to {@link #KEPT} of the reach, then easing
     *  exponentially toward the reach itself, continuous in value and slope at the switch. */
    public static double pulledIn(double out, double reach) {
        // Zero, negative or NaN distances come out as 0.
        if (!(out > 0)) {
            return 0;
        }
        // A negative reach counts as 0. Kept and rest are then both 0, so every landing is pulled
        // onto the centre.
        double most = Math.max(0, reach);
        double kept = most * KEPT;
        double rest = most - kept;
        // With no rest left to ease over, everything past the kept share stops there.
        if (out <= kept) {
            return out;
        }
        // Example with reach 1000: kept is 500 and rest is 500. 500 stays 500, 1000 becomes about
        // 816, and 10000 about 1000. The result never passes the reach, and the curve starts with
        // slope 1.
        return rest > 0 ? kept + rest * -Math.expm1(-(out - kept) / rest) : kept;
    }

    /** The planet's {@code radius()} accessor, cached for the last planet class seen. */
    @Nullable
    private static java.lang.reflect.Method planetRadius;

    /** The planet's radius, or -1 when it can't be read. */
    private static double radiusOf(Object planet) {
        try {
            // The accessor is looked up again whenever the planet's class differs from the class
            // that declares the cached one.
            if (planetRadius == null || planetRadius.getDeclaringClass() != planet.getClass()) {
                planetRadius = planet.getClass().getMethod("radius");
            }
            return ((Number) planetRadius.invoke(planet)).doubleValue();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // -1 makes face return null, so the landing is left as it fell.
            return -1;
        }
    }
}
