package io.github.priteto.createlanterns.weapon.laser;

import dev.ryanhcode.sable.Sable;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.ring.ShieldClash;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Where a beam stops: it walks out along its aim until it meets a block the beam does not pass, crosses too many
 * blocks it does pass, leaves the loaded chunks, or runs far enough past the build limits. A traced beam is also
 * stopped by shields.
 */
public final class LaserReach {

    /** Blocks a beam passes through. */
    public static final TagKey<Block> PASSES = TagKey.create(Registries.BLOCK, CreateLanterns.id("laser_passes"));

    /** How far past the build limits a beam runs before it ends. */
    public static final double PAST_WORLD = 512D;

    /** How many passable blocks a beam crosses before the next one stops it. */
    public static final int MOST_PASSES = 64;

    /** How far along the beam the walk starts. */
    private static final double START = 0.02D;

    /** How far past a touched block the next search starts. */
    private static final double STEP = 0.5D;

    /** The length of the first clip of each search. */
    private static final double CLOSE = 1D;

    /** The length of each later clip of a search. */
    private static final double PIECE = 64D;

    /** Distances below this count as touching. */
    private static final double TOUCHING = 0.001D;

    /** A chunk's width in blocks. */
    private static final int CHUNK = 16;

    private LaserReach() {
    }

    /** Whether a chunk is loaded, kept apart from the level so the walk can be tested without one. */
    @FunctionalInterface
    public interface Chunks {

        boolean has(int chunkX, int chunkZ);
    }

    /** The first block a ray touches at or past a given distance from its start, or null when there is none. */
    @FunctionalInterface
    public interface Ray {

        @Nullable
        Touch first(double from);
    }

    /**
     * Where a beam stopped: how far it reached, the block that stopped it if any, the point it ended at, and
     * whether it ended because its range was cut short by unloaded ground or height rather than by anything in it.
     */
    public record Hit(double reach, @Nullable BlockPos block, Vec3 inGrid, boolean endless) {

        /** Whether a block stopped the beam. */
        public boolean blocked() {
            return block != null;
        }

        /** The block that stopped the beam, if any. */
        public @Nullable BlockPos block() {
            return block;
        }
    }

    /** A block a ray touched: how far along, which block, where, and whether the beam passes it. */
    public record Touch(double along, BlockPos block, Vec3 inGrid, boolean passes) {
    }

    /** How far out the beam reaches, measured along it from the muzzle; shields are not consulted. */
    public static double length(Level level, Vec3 from, Vec3 aim, double max) {
        // The sum is non-finite if any component is NaN or infinite, so one test covers all six.
        // The negated test also rejects a NaN max.
        if (!Double.isFinite(from.x + from.y + from.z + aim.x + aim.y + aim.z) || !(max > 0D)) {
            return 0D;
        }
        // The range is capped first by max, then by height, then by loaded chunks.
        double most = loaded(level::hasChunk, from, aim, Math.min(max, inHeight(from.y, aim.y,
                level.getMinBuildHeight(), level.getMaxBuildHeight())));
        // The beam counts as endless only when height or unloaded chunks cut the range below max.
        return walk(gone -> touch(level, from, aim, gone, most), from, aim, most, most < max).reach();
    }

    /** What the beam strikes and where. */
    public static Hit trace(Level level, Vec3 from, Vec3 aim, double max) {
        return trace(level, level::hasChunk, from, aim, max);
    }

    /** As {@link #trace(Level, Vec3, Vec3, double)}, with which chunks are loaded read from {@code chunks}. */
    public static Hit trace(Level level, Chunks chunks, Vec3 from, Vec3 aim, double max) {
        if (!Double.isFinite(from.x + from.y + from.z + aim.x + aim.y + aim.z) || !(max > 0D)) {
            return new Hit(0D, null, from, false);
        }
        double most = loaded(chunks, from, aim, Math.min(max, inHeight(from.y, aim.y,
                level.getMinBuildHeight(), level.getMaxBuildHeight())));
        Hit hit = walk(gone -> touch(level, from, aim, gone, most), from, aim, most, most < max);
        // Shields are only searched within the block-traced reach.
        double shield = ShieldClash.stop(level, from, aim, hit.reach());
        // A non-negative shield distance replaces the hit with one that has no block and is not
        // endless.
        return shield >= 0D ? new Hit(shield, null, from.add(aim.scale(shield)), false) : hit;
    }

    /**
     * Walks the beam out to {@code most}, asking {@code ray} for each next block: it passes tagged blocks and stops
     * at the first block it does not pass, or at a new passable block once {@link #MOST_PASSES} have been crossed.
     */
    public static Hit walk(Ray ray, Vec3 from, Vec3 aim, double most, boolean endless) {
        BlockPos last = null;
        int slipped = 0;
        double reached;
        // Each search resumes STEP past the last touch.
        for (double gone = START; gone < most; gone = reached + STEP) {
            Touch touch = ray.first(gone);
            if (touch == null) {
                break;
            }
            // The clamp keeps reach from moving back or going past most. Together with STEP it
            // means every pass moves forward.
            reached = Mth.clamp(touch.along(), gone, most);
            // A block the beam does not pass stops it at once. A passable block only counts when
            // it differs from the one touched last, so repeat touches of one block count once. The
            // 65th distinct passable block stops the beam.
            if (!touch.passes() || !touch.block().equals(last) && ++slipped > MOST_PASSES) {
                return new Hit(reached, touch.block(), touch.inGrid(), false);
            }
            last = touch.block();
        }
        return new Hit(most, null, from.add(aim.scale(most)), endless);
    }

    /**
     * The first block at or past {@code gone}, its distance along the beam measured in the world's frame, and
     * whether the beam passes it.
     */
    private static @Nullable Touch touch(Level level, Vec3 from, Vec3 aim, double gone, double most) {
        BlockHitResult hit = firstHit(level, from, aim, gone, most);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockPos block = hit.getBlockPos().immutable();
        // The hit point is taken into the world's frame before it is measured along the aim.
        double along = Sable.HELPER.projectOutOfSubLevel(level, hit.getLocation()).subtract(from).dot(aim);
        return new Touch(along, block, hit.getLocation(), level.getBlockState(block).is(PASSES));
    }

    /**
     * How far along the beam it runs before it is {@link #PAST_WORLD} blocks beyond the build limits. Infinite for a
     * level beam.
     */
    public static double inHeight(double fromY, double aimY, double minY, double maxY) {
        if (aimY > 0D) {
            // For example, fromY 64, maxY 320 and aimY 0.5 give (320 + 512 − 64) / 0.5 = 1536. A
            // muzzle already above the top still gets PAST_WORLD more.
            return (Math.max(maxY, fromY) + PAST_WORLD - fromY) / aimY;
        }
        if (aimY < 0D) {
            // The numerator and aimY are both negative, so the distance comes out positive.
            return (Math.min(minY, fromY) - PAST_WORLD - fromY) / aimY;
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Whether a beam from {@code from} reaches {@code to} without being stopped. */
    public static boolean clear(Level level, Vec3 from, Vec3 to) {
        Vec3 way = to.subtract(from);
        double far = way.length();
        // Points closer than TOUCHING count as clear without a trace.
        if (far < TOUCHING) {
            return true;
        }
        // The way counts as clear when the reach falls within TOUCHING of the full distance.
        // Shields are not consulted.
        return length(level, from, way.scale(1D / far), far) >= far - TOUCHING;
    }

    /** Clips a short piece past {@code gone}, then longer pieces out to {@code most}, until a block is hit. */
    private static BlockHitResult firstHit(Level level, Vec3 from, Vec3 aim, double gone, double most) {
        // The first clip is one block long, so a block right ahead is found cheaply. Later clips
        // run 64 blocks each and start where the previous one ended.
        BlockHitResult hit = clip(level, from.add(aim.scale(gone)), from.add(aim.scale(Math.min(gone + CLOSE, most))));
        double piece = gone + CLOSE;
        while (hit.getType() != HitResult.Type.BLOCK && piece < most) {
            hit = clip(level, from.add(aim.scale(piece)), from.add(aim.scale(Math.min(piece + PIECE, most))));
            piece += PIECE;
        }
        return hit;
    }

    /** A clip against block collision shapes only, ignoring fluids. */
    private static BlockHitResult clip(Level level, Vec3 start, Vec3 end) {
        return level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    /**
     * How far out from the muzzle the beam stays over loaded chunks, walked chunk to chunk and capped at
     * {@code max}; zero when the chunk it starts in is not loaded.
     */
    public static double loaded(Chunks chunks, Vec3 from, Vec3 aim, double max) {
        // Flooring before taking the chunk keeps negative coordinates in the right chunk. For
        // example, −0.5 floors to −1, which is in chunk −1.
        int chunkX = SectionPos.blockToSectionCoord(Mth.floor(from.x));
        int chunkZ = SectionPos.blockToSectionCoord(Mth.floor(from.z));
        if (!chunks.has(chunkX, chunkZ)) {
            return 0D;
        }
        // When an aim component is zero its step sign does not matter, because its edge and
        // per-chunk distances are infinite.
        int stepX = aim.x > 0D ? 1 : -1;
        int stepZ = aim.z > 0D ? 1 : -1;
        double nextX = edge(from.x, aim.x, chunkX, stepX);
        double nextZ = edge(from.z, aim.z, chunkZ, stepZ);
        // This is the distance along the ray between two edges on this axis.
        double perX = aim.x == 0D ? Double.POSITIVE_INFINITY : (double) CHUNK / Math.abs(aim.x);
        double perZ = aim.z == 0D ? Double.POSITIVE_INFINITY : (double) CHUNK / Math.abs(aim.z);
        while (true) {
            double crossed = Math.min(nextX, nextZ);
            // Distances are reported START short of each edge. A vertical aim has both edges
            // infinite, so it returns max without leaving its chunk.
            if (crossed - START >= max) {
                return max;
            }
            // On a tie the X axis steps first, so a corner crossing checks one neighbour and then
            // the diagonal.
            if (nextX <= nextZ) {
                chunkX += stepX;
                nextX += perX;
            } else {
                chunkZ += stepZ;
                nextZ += perZ;
            }
            if (!chunks.has(chunkX, chunkZ)) {
                return Math.max(0D, crossed - START);
            }
        }
    }

    /** How far along the ray it takes to reach the next chunk edge the ray is walking toward. */
    private static double edge(double from, double aim, int chunk, int step) {
        if (aim == 0D) {
            return Double.POSITIVE_INFINITY;
        }
        // For example, chunk −1 moving positive has its border at 0, and chunk 2 moving negative
        // has its border at 32.
        double border = (step > 0 ? chunk + 1 : chunk) * (double) CHUNK;
        return (border - from) / aim;
    }
}
