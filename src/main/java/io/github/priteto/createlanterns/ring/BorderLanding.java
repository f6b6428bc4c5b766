package io.github.priteto.createlanterns.ring;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps players inside the world border after they change dimensions. Each
 * arrival is corrected on every tick for a short while rather than by a single
 * teleport.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class BorderLanding {

    /** Inset from each wall, so landing is not an immediate border hit. */
    public static final double MARGIN = 2;
    /** Ticks to keep correcting a fresh arrival. */
    public static final int SETTLE_TICKS = 40;

    private static final Map<UUID, Long> ARRIVED = new HashMap<>();

    private BorderLanding() {}

    /** @return where the nearest point inside the border is. */
    public static Vec3 inside(WorldBorder border, Vec3 at) {
        return at.add(shift(border, new AABB(at, at)));
    }

    /** The move that carries the footprint inside the border. */
    public static Vec3 shift(WorldBorder border, AABB box) {
        return new Vec3(
            along(box.minX, box.maxX, border.getMinX(), border.getMaxX()),
            0,
            along(box.minZ, box.maxZ, border.getMinZ(), border.getMaxZ()));
    }

    /** Shift one span inside its walls; one wider than the walls is centered. */
    private static double along(double low, double high, double min, double max) {
        /* On a narrow border the margin shrinks to a quarter of its width, so
        the inset walls never cross. */
        double margin = Math.min(MARGIN, (max - min) / 4);
        min += margin;
        max -= margin;
        // A span wider than the inset walls can't fit, so it is centred instead. Walls 0..10 give
        // margin min(2, 2.5) = 2 and inset 2..8; a box from -3 to -2 moves +5 to 2..3.
        if (high - low > max - min) return (min + max) / 2 - (low + high) / 2;
        if (low < min) return min - low;
        if (high > max) return max - high;
        return 0;
    }

    /**
     * Move a player fully back inside their level's border, at their height.
     *
     * @return whether they were moved.
     */
    public static boolean bringInside(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        WorldBorder border = level.getWorldBorder();
        AABB box = player.getBoundingBox();
        // This checks the real border, not the inset walls. A player inside the border but within
        // MARGIN of it is left alone.
        if (border.isWithinBounds(box)) return false;

        Vec3 to = player.position().add(shift(border, box));
        /* If the new spot is inside blocks, raise it to the surface of that
        column. */
        AABB landing = player.getBoundingBox().move(to.subtract(player.position()));
        double y = to.y;
        if (!level.noCollision(player, landing)) {
            // The heightmap only ever raises the landing, never lowers it, and reads the column at
            // the floored x and z.
            y = Math.max(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(to.x), Mth.floor(to.z)));
        }
        player.teleportTo(to.x, y, to.z);
        return true;
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        /* Ring riders are left where they are. */
        if (RingRide.riding(player) == null) bringInside(player);
        // The arrival time is stored for every arriving player, ring riders included, and a later
        // change overwrites it.
        ARRIVED.put(player.getUUID(), player.level().getGameTime());
    }

    /** Keep correcting a fresh arrival for SETTLE_TICKS after it arrived. */
    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long arrived = ARRIVED.get(player.getUUID());
        if (arrived == null) return;
        // This uses a strict comparison, so corrections run at ages 0 through 40, which is 41
        // ticks.
        if (player.level().getGameTime() - arrived > SETTLE_TICKS) {
            ARRIVED.remove(player.getUUID());
            return;
        }
        if (RingRide.riding(player) == null) bringInside(player);
    }

    @SubscribeEvent
    static void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Entries are dropped on logout so the map can't keep players who are gone.
        ARRIVED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        ARRIVED.clear();
    }
}
