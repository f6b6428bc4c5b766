// Stand-in for Minecraft's EntityGetter: entity queries by box, class and predicate, and nearest-player search.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(clazz), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }

    default List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    default boolean isUnobstructed(@Nullable Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity e : getEntities(except, shape.bounds())) {
            // Lets only living entities block. Minecraft checks each entity's blocksBuilding flag
            // instead, so boats and minecarts block there but not here, and it also ignores
            // entities riding the same vehicle as the given one.
            if (e.isRemoved() || e.isSpectator() || !(e instanceof net.minecraft.world.entity.LivingEntity)) continue;
            for (AABB part : shape.toAabbs()) if (part.intersects(e.getBoundingBox())) return false;
        }
        return true;
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> predicate) {
        double best = -1.0;
        Player nearest = null;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false); }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeOnly) {
        Predicate<Entity> filter = creativeOnly
                ? e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative())
                : e -> !e.isSpectator();
        return getNearestPlayer(x, y, z, distance, filter);
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player p : players()) {
            // A negative distance never matches here, while in Minecraft it means no distance
            // limit.
            if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < distance * distance) return true;
        }
        return false;
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }

    default List<Player> getNearbyPlayers(Predicate<Player> predicate, AABB box) {
        List<Player> out = new ArrayList<>();
        for (Player p : players()) if (box.contains(p.getX(), p.getY(), p.getZ()) && predicate.test(p)) out.add(p);
        return out;
    }
}
