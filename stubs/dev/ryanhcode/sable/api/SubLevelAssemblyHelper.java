// Stand-in for Sable's assembly helper: moves blocks (with their block entity data) between the level and sub-level plots.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Where moved blocks go: turned about the anchor by the rotation, then placed so the anchor lands on the goal, in a level. */
    public record AssemblyTransform(BlockPos anchor, BlockPos goal, int rotationSteps, Rotation rotation, ServerLevel level) {
        public BlockPos apply(BlockPos pos) {
            BlockPos d = pos.subtract(anchor);
            BlockPos turned = switch (rotation) {
                case CLOCKWISE_90 -> new BlockPos(-d.getZ(), d.getY(), d.getX());
                case CLOCKWISE_180 -> new BlockPos(-d.getX(), d.getY(), -d.getZ());
                case COUNTERCLOCKWISE_90 -> new BlockPos(d.getZ(), d.getY(), -d.getX());
                default -> d;
            };
            return turned.offset(goal);
        }

        public BlockState apply(BlockState state) {
            return state.rotate(rotation);
        }

        public ServerLevel getLevel() {
            return level;
        }
    }

    /**
     * Makes a new sub-level of the given blocks: they move into its plot around the plot centre, and its pose puts
     * them back where they stood (carried out of a sub-level they stood in). Null when no block was moved.
     */
    @Nullable
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        List<BlockPos> moving = new ArrayList<>();
        for (BlockPos pos : blocks) if (!level.getBlockState(pos).isAir()) moving.add(pos.immutable());
        if (moving.isEmpty()) return null;

        SubLevel parent = Sable.HELPER.getContaining(level, anchor);
        Pose3d pose = new Pose3d();
        Vector3d centre = new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        if (parent != null) {
            parent.logicalPose().transformPosition(centre);
            pose.orientation().set(parent.logicalPose().orientation());
        }
        pose.position().set(centre);
        ServerSubLevel subLevel = container.allocateNewSubLevel(pose);
        BlockPos plotCentre = subLevel.getPlot().getCenterBlock();
        subLevel.logicalPose().rotationPoint().set(plotCentre.getX() + 0.5, plotCentre.getY() + 0.5, plotCentre.getZ() + 0.5);
        subLevel.updateLastPose();
        for (BlockPos pos : moving) {
            BlockPos to = pos.subtract(anchor).offset(plotCentre);
            subLevel.getPlot().newEmptyChunk(new ChunkPos(to));
        }
        moveBlocks(level, new AssemblyTransform(anchor, plotCentre, 0, Rotation.NONE, level), moving);
        return subLevel;
    }

    /** Moves blocks through the transform: all are written at their new places first, then the old places are emptied. */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        ServerLevel destination = transform.getLevel();
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            states.put(pos.immutable(), state);
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) data.put(pos.immutable(), be.saveWithoutMetadata(level.registryAccess()));
        }
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            BlockPos to = transform.apply(entry.getKey());
            SubLevel target = Sable.HELPER.getContaining(destination, to);
            if (target != null) target.getPlot().newEmptyChunk(new ChunkPos(to));
            destination.setBlock(to, transform.apply(entry.getValue()), 2);
            CompoundTag tag = data.get(entry.getKey());
            BlockEntity be = tag != null ? destination.getBlockEntity(to) : null;
            if (be != null) be.loadWithComponents(tag, destination.registryAccess());
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : states.keySet()) {
            level.removeBlockEntity(pos);
            level.setBlock(pos, air, 2);
        }
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            BlockPos to = transform.apply(entry.getKey());
            BlockState placed = destination.getBlockState(to);
            if (placed.getBlock() instanceof BlockSubLevelAssemblyListener listener) {
                listener.afterMove(level, destination, placed, entry.getKey(), to);
            }
        }
    }

    /** The notifying half of a block change (clients and neighbours, by the flags), as the level does it. */
    public static void markAndNotifyBlock(Level level, BlockPos pos, @Nullable LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLeft) {
        level.markAndNotifyBlock(pos, chunk, oldState, newState, flags, recursionLeft);
    }
}
