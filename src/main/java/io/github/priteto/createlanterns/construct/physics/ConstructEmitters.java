package io.github.priteto.createlanterns.construct.physics;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.util.PointLights;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The light sources a construct carries: found among the blocks of its plot, and carried out to
 * where the construct stands in the world.
 */
public final class ConstructEmitters {
    /** Lights closer than this many blocks fold into one. */
    static final int CELL = 2;
    /** The most lights one construct gives; the brightest are kept. */
    static final int MOST = 32;

    private ConstructEmitters() {}

    /**
     * Every block in the construct's plot that gives off light, as a light at the block's centre in
     * plot coordinates, folded by {@link PointLights#merge}. An empty plot has none.
     */
    public static List<PointLights.Light> inPlot(ClientLevel level, ClientSubLevel subLevel) {
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        // EMPTY is compared by reference.
        if (box == null || box == BoundingBox3i.EMPTY) return List.of();
        List<PointLights.Light> found = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The bounds are inclusive block coordinates.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    int emission = state.getLightEmission(level, pos);
                    if (emission > 0) found.add(new PointLights.Light(x + 0.5, y + 0.5, z + 0.5, emission));
                }
            }
        }
        return PointLights.merge(found, CELL, MOST);
    }

    /**
     * The plot lights moved to the construct's place in the world and dimmed by {@code fade}, as
     * it forms or dissolves. Lights that fade out are dropped.
     */
    public static List<PointLights.Light> inWorld(ClientSubLevel subLevel, List<PointLights.Light> lights, float fade) {
        if (lights.isEmpty() || fade <= 0.0F) return List.of();
        // The logical pose is the one of this tick; the lights are rebuilt every tick.
        Pose3dc pose = subLevel.logicalPose();
        List<PointLights.Light> placed = new ArrayList<>(lights.size());
        for (PointLights.Light light : lights) {
            int level = light.dimmed(fade).level();
            if (level <= 0) continue;
            Vec3 at = pose.transformPosition(new Vec3(light.x(), light.y(), light.z()));
            placed.add(new PointLights.Light(at.x, at.y, at.z, level));
        }
        return placed;
    }
}
