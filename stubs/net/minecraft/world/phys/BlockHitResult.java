// Stand-in for Minecraft's BlockHitResult: a ray hit on a block face (or a miss).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public static BlockHitResult miss(Vec3 at, Direction dir, BlockPos pos) {
        return new BlockHitResult(true, at, dir, pos, false);
    }

    public BlockHitResult(Vec3 at, Direction dir, BlockPos pos, boolean inside) {
        this(false, at, dir, pos, inside);
    }

    private BlockHitResult(boolean miss, Vec3 at, Direction dir, BlockPos pos, boolean inside) {
        super(at);
        this.miss = miss;
        this.direction = dir;
        this.blockPos = pos;
        this.inside = inside;
    }

    public BlockHitResult withDirection(Direction dir) { return new BlockHitResult(miss, location, dir, blockPos, inside); }
    public BlockHitResult withPosition(BlockPos pos) { return new BlockHitResult(miss, location, direction, pos, inside); }
    public BlockPos getBlockPos() { return blockPos; }
    public Direction getDirection() { return direction; }
    public boolean isInside() { return inside; }

    @Override
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
