package io.github.priteto.createlanterns.calling.ship;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Conversion between a Sable sub-level's local coordinates and the world, using the sub-level's
 * logical pose.
 */
public final class ShipSpace {

    private ShipSpace() {}

    /** A point from the sub-level containing {@code anchor} into the world. */
    public static Vec3 point(Level level, BlockPos anchor, Vec3 local) {
        SubLevel body = Sable.HELPER.getContaining(level, anchor);
        // A block that is not on a sub-level already uses world coordinates, so the point is
        // returned as given.
        return body == null ? local : body.logicalPose().transformPosition(local);
    }

    /** A direction from the sub-level containing {@code anchor} into the world. */
    public static Vec3 direction(Level level, BlockPos anchor, Vec3 localDirection) {
        SubLevel body = Sable.HELPER.getContaining(level, anchor);
        // This uses transformNormal rather than transformPosition, so the direction is not shifted
        // by the body's position.
        return body == null ? localDirection : body.logicalPose().transformNormal(localDirection);
    }

    /** Whether the block at {@code anchor} is part of a sub-level rather than of the world. */
    public static boolean onBody(Level level, BlockPos anchor) {
        return Sable.HELPER.getContaining(level, anchor) != null;
    }

    /**
     * The box an entity occupies; for an entity inside a sub-level, the box is moved so its centre is
     * projected out of the sub-level.
     */
    public static AABB box(Level level, Entity entity) {
        AABB box = entity.getBoundingBox();
        // An entity not inside any sub-level keeps its box as is.
        if (Sable.HELPER.getContaining(entity) == null) return box;
        Vec3 local = Sable.HELPER.projectOutOfSubLevel(level, box.getCenter());
        // The box is only moved. Its size and axes stay as they were, with no rotation from the
        // sub-level.
        return box.move(local.subtract(box.getCenter()));
    }

    /**
     * The velocity of the sub-level at the centre of {@code anchor}, scaled by 0.05, or zero when the
     * block is not on a sub-level.
     */
    public static Vec3 velocity(Level level, BlockPos anchor) {
        SubLevel body = Sable.HELPER.getContaining(level, anchor);
        return body == null
                ? Vec3.ZERO
                : Sable.HELPER.getVelocity(level, body, Vec3.atCenterOf(anchor)).scale(0.05);
    }
}
