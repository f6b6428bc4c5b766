package io.github.priteto.createlanterns.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import net.minecraft.core.SectionPos;

/**
 * The light field of a cluster of lanterns: how bright one block is once several lanterns reach it.
 *
 * <p>A light falls off by one level per block of distance from its source, and a block takes the
 * brightest of what reaches it. Block centres are sampled.
 */
public final class PointLights {
    /** The ceiling every sampled level is clamped to. */
    public static final int BRIGHTEST = 15;

    /** How far a light may move and still count as the same light in {@link #same}. */
    public static final double MOVE_STEP = 0.5;

    /** One lantern's place and level. */
    public record Light(double x, double y, double z, int level) {
        /** Keeps the level within 0..15. */
        public Light {
            // Math.clamp keeps levels in 0..15, so a negative level becomes 0 and a light of 20
            // becomes 15.
            level = Math.clamp(level, 0, BRIGHTEST);
        }

        /** The light this puts on the point {@code x,y,z} — 0 past its reach. */
        public double levelAt(double x, double y, double z) {
            double dx = x - this.x;
            double dy = y - this.y;
            double dz = z - this.z;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Reach ends where the distance equals the level, so the sqrt is skipped past it. A
            // level-10 light gives 4 at 6 blocks and 0 at 10 or more.
            if (distanceSquared >= (double) level * level) return 0;
            return level - Math.sqrt(distanceSquared);
        }

        /** The same light at a fraction of its level; at 0 it is no light at all. */
        public Light dimmed(float brightness) {
            // Rounds to the nearest level: 15 at brightness 0.5 gives 7.5, which rounds to 8.
            return new Light(x, y, z, Math.round(level * Math.clamp(brightness, 0f, 1f)));
        }
    }

    private PointLights() {
    }

    /** The brightest of {@code lights} on the block at ({@code x,y,z}), clamped to {@link #BRIGHTEST}. */
    public static double levelAt(Light[] lights, int x, int y, int z) {
        double best = 0;
        // Samples the block's centre, so block 0 is read at 0.5.
        double blockX = x + 0.5;
        double blockY = y + 0.5;
        double blockZ = z + 0.5;
        for (Light light : lights) {
            double level = light.levelAt(blockX, blockY, blockZ);
            if (level > best) best = level;
        }
        return Math.min(best, (double) BRIGHTEST);
    }

    /**
     * {@link #levelAt} over {@code brightestFirst}, giving up once no later lantern could answer higher than what is already found.
     *
     * <p>A light's level caps what it gives any block, so once the best found reaches a lantern's level, that lantern and every
     * later one can be skipped without changing the answer.
     *
     * @param brightestFirst sorted by {@link #sortBrightestFirst}
     */
    public static double brightestAt(Light[] brightestFirst, int x, int y, int z) {
        double best = 0;
        double blockX = x + 0.5;
        double blockY = y + 0.5;
        double blockZ = z + 0.5;
        for (Light light : brightestFirst) {
            // A light never gives more than its level, and later lights are no brighter, so none
            // of them can raise best. If the array is not sorted brightest first, this cutoff can
            // return too low a value.
            if (light.level() <= best) break;
            double level = light.levelAt(blockX, blockY, blockZ);
            if (level > best) best = level;
        }
        return Math.min(best, (double) BRIGHTEST);
    }

    /** Orders {@code lights} brightest first, in place, as {@link #brightestAt} needs them. */
    public static void sortBrightestFirst(Light[] lights) {
        // Arrays.sort on objects is stable, so lights with equal levels keep their order.
        Arrays.sort(lights, Comparator.comparingInt(Light::level).reversed());
    }

    /**
     * Whether {@code before} and {@code after} hold the same lights in the same order: equal levels, and positions less than
     * {@link #MOVE_STEP} apart.
     */
    public static boolean same(List<Light> before, List<Light> after) {
        if (before.size() != after.size()) return false;
        // Compares squared distances, so no sqrt is needed. Lights are matched by index, so the
        // same lights in a different order count as changed.
        double step = MOVE_STEP * MOVE_STEP;
        for (int i = 0; i < before.size(); i++) {
            Light was = before.get(i);
            Light now = after.get(i);
            if (was.level() != now.level()) return false;
            double dx = was.x() - now.x();
            double dy = was.y() - now.y();
            double dz = was.z() - now.z();
            if (dx * dx + dy * dy + dz * dz >= step) return false;
        }
        return true;
    }

    /**
     * Every chunk section touched by a {@code reach}-block cube around {@code light}, as packed section positions; nothing for
     * an unlit light.
     */
    public static void sectionsReached(Light light, int reach, LongConsumer sections) {
        if (light.level() <= 0) return;
        // Floor before the int cast, so a negative coordinate steps down: -0.5 gives block -1, not
        // 0.
        int minX = SectionPos.blockToSectionCoord((int) Math.floor(light.x() - reach));
        int maxX = SectionPos.blockToSectionCoord((int) Math.floor(light.x() + reach));
        int minY = SectionPos.blockToSectionCoord((int) Math.floor(light.y() - reach));
        int maxY = SectionPos.blockToSectionCoord((int) Math.floor(light.y() + reach));
        int minZ = SectionPos.blockToSectionCoord((int) Math.floor(light.z() - reach));
        int maxZ = SectionPos.blockToSectionCoord((int) Math.floor(light.z() + reach));
        // Visits every section from min to max on each axis, so a cube that crosses section
        // borders yields up to 3 per axis when reach is under 16.
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) sections.accept(SectionPos.asLong(x, y, z));
    }

    /**
     * Folds {@code lights} into at most {@code most} of them, one per {@code cell}-block cube.
     *
     * <p>Each cell keeps the level of its brightest light, placed at the mean position of the lights with that level, so no
     * level is ever raised. Unlit lights are dropped.
     *
     * <p>The result is sorted brightest first, then by position, before it is cut to {@code most}.
     */
    public static List<Light> merge(List<Light> lights, int cell, int most) {
        // A cell of 0 makes floorDiv throw ArithmeticException.
        Map<Long, List<Light>> cells = new HashMap<>();
        // The keys in first-seen order; HashMap iteration order is not insertion order.
        List<Long> order = new ArrayList<>();
        for (Light light : lights) {
            if (light.level() <= 0) continue;
            // Cell coordinates are packed with SectionPos.asLong only to serve as a map key.
            long key = SectionPos.asLong(
                    Math.floorDiv((int) Math.floor(light.x()), cell),
                    Math.floorDiv((int) Math.floor(light.y()), cell),
                    Math.floorDiv((int) Math.floor(light.z()), cell));
            List<Light> inCell = cells.get(key);
            if (inCell == null) {
                inCell = new ArrayList<>();
                cells.put(key, inCell);
                order.add(key);
            }
            inCell.add(light);
        }
        List<Light> merged = new ArrayList<>();
        for (Long key : order) {
            List<Light> inCell = cells.get(key);
            int level = 0;
            // Each cell holds at least one lit light, so level is above 0 and count below is at
            // least 1.
            for (Light light : inCell) level = Math.max(level, light.level());
            double x = 0, y = 0, z = 0;
            int count = 0;
            for (Light light : inCell) {
                // Only the lights at the top level set the position. Lights of 12 at x=1 and x=3
                // plus an 8 at x=10 give a 12 at x=2.
                if (light.level() != level) continue;
                x += light.x();
                y += light.y();
                z += light.z();
                count++;
            }
            merged.add(new Light(x / count, y / count, z / count, level));
        }
        // Positions break ties in level, so the same lights give the same order, which same()
        // relies on.
        merged.sort(Comparator.comparingInt(Light::level).reversed()
                .thenComparingDouble(Light::x).thenComparingDouble(Light::y).thenComparingDouble(Light::z));
        // The sublist is copied so the result stands alone. A negative most makes subList throw.
        return merged.size() > most ? new ArrayList<>(merged.subList(0, most)) : merged;
    }
}
