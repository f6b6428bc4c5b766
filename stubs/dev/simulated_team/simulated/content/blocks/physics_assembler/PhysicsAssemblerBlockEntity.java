// Stand-in for Simulated's physics assembler block entity: makes a body of the blocks joined to it, or puts the body it stands in back into the level.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class PhysicsAssemblerBlockEntity extends BlockEntity {
    /** The most blocks one body may be made of; more joined blocks assemble nothing. */
    public static final int MAX_BLOCKS = 4096;

    public PhysicsAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Standing in a body, puts that body's blocks back into the level where the assembler now is;
     * otherwise makes a body of the assembler and every block joined to it face to face.
     */
    public void assembleOrDisassemble() {
        if (!(level instanceof ServerLevel server))
            return;
        SubLevel body = Sable.HELPER.getContaining(this);
        if (body != null) {
            BlockPos pos = getBlockPos();
            Vector3d at = body.logicalPose().transformPosition(new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
            SimAssemblyHelper.disassembleSubLevel(server, body, pos, BlockPos.containing(at.x, at.y, at.z), Rotation.NONE, true);
            return;
        }
        Set<BlockPos> joined = new LinkedHashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        joined.add(getBlockPos());
        open.add(getBlockPos());
        while (!open.isEmpty()) {
            BlockPos next = open.poll();
            for (Direction side : Direction.values()) {
                BlockPos near = next.relative(side);
                if (server.getBlockState(near).isAir() || !joined.add(near))
                    continue;
                if (joined.size() > MAX_BLOCKS)
                    return;
                open.add(near);
            }
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : joined) {
            minX = Math.min(minX, pos.getX()); minY = Math.min(minY, pos.getY()); minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX()); maxY = Math.max(maxY, pos.getY()); maxZ = Math.max(maxZ, pos.getZ());
        }
        SubLevelAssemblyHelper.assembleBlocks(server, getBlockPos(), joined, new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ));
    }
}
