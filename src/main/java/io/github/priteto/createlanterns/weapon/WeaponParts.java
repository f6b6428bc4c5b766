package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.api.contraption.BlockMovementChecks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Layout of a weapon's cells, shared by its parts.
 *
 * <p>Cells are counted from the muzzle at cell {@code 0}; the anchor sits at cell {@code back},
 * and each higher cell lies one step further against the facing.
 */
public final class WeaponParts {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WeaponParts() {
    }

    /** The position of cell {@code c}, given the anchor at cell {@code back}. */
    public static BlockPos cell(BlockPos anchor, Direction facing, int back, int c) {
        // The offset is back - c along the facing. With back 2, cell 0 is two steps ahead of the
        // anchor and cell 3 is one step behind it.
        return anchor.relative(facing, back - c);
    }

    /** The anchor of a weapon whose cell {@code c} sits at {@code at}. */
    public static BlockPos anchor(BlockPos at, Direction facing, int back, int c) {
        // This is the inverse of cell(): anchor(cell(a, f, back, c), f, back, c) gives back a.
        return at.relative(facing, c - back);
    }

    /** The cog's position: the cell right behind the last of the {@code n} head cells. */
    public static BlockPos cog(BlockPos anchor, Direction facing, int back, int n) {
        // With n head cells numbered 0 to n - 1, the cog takes cell n. For the glove (n 4, back 2)
        // that is two steps behind the anchor.
        return anchor.relative(facing, back - n);
    }

    /** The mount's position: one cell behind the cog. */
    public static BlockPos mount(BlockPos anchor, Direction facing, int back, int n) {
        // The mount takes cell n + 1, always directly behind the cog.
        return anchor.relative(facing, back - n - 1);
    }

    /** The muzzle's world position: the centre of cell 0, moved half a block along the facing. */
    public static Vec3 muzzle(BlockPos anchor, Direction facing, int back) {
        // The half-block step moves from the cell's centre to its face on the facing side.
        return Vec3.atCenterOf(cell(anchor, facing, back, 0)).relative(facing, 0.5);
    }

    /**
     * Whether one of a weapon's parts holds its neighbour in {@code direction}: succeeds when that
     * neighbour lies along the part's axis and is a part facing the same way, passes otherwise.
     */
    public static BlockMovementChecks.CheckResult attached(BlockState state, Level level, BlockPos pos,
            Direction direction) {
        if (!(state.getBlock() instanceof WeaponPart part)) {
            return BlockMovementChecks.CheckResult.PASS;
        }
        Direction facing = part.facing(state);
        // Only neighbours in front and behind count. Sideways neighbours never hold.
        if (direction.getAxis() != facing.getAxis()) {
            return BlockMovementChecks.CheckResult.PASS;
        }
        BlockState other = level.getBlockState(pos.relative(direction));
        // A part facing the opposite way along the same axis is not held.
        return other.getBlock() instanceof WeaponPart next && next.facing(other) == facing
                ? BlockMovementChecks.CheckResult.SUCCESS : BlockMovementChecks.CheckResult.PASS;
    }

    /**
     * Adds the block's translated hint line to a tooltip, in dark gray.
     */
    public static void hint(Block block, List<Component> tooltip) {
        tooltip.add(Component.translatable(block.getDescriptionId() + ".hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The way a placed part points.
     *
     * <p>A part placed against another weapon part takes that part's facing; otherwise the
     * facing follows the look direction, see {@link #alone}.
     */
    public static Direction facing(BlockPlaceContext context, boolean facesPlacer) {
        BlockPos against = context.getClickedPos().relative(context.getClickedFace().getOpposite());
        BlockState clicked = context.getLevel().getBlockState(against);
        // When the placement replaces the clicked block, the block at against is not the one
        // clicked, so its facing is not copied.
        if (!context.replacingClickedOnBlock() && clicked.getBlock() instanceof WeaponPart part) {
            return part.facing(clicked);
        }
        // With no player, the placement counts as not sneaking.
        boolean sneaking = context.getPlayer() != null && context.getPlayer().isShiftKeyDown();
        return alone(context.getNearestLookingDirection(), sneaking, facesPlacer);
    }

    /**
     * The way a part points when nothing of its own is in the way.
     *
     * <p>A part that faces the placer points against the look, sneaking with it; any other points
     * with the look, sneaking against it.
     */
    public static Direction alone(Direction looking, boolean sneaking, boolean facesPlacer) {
        // facesPlacer with no sneak, or sneaking without facesPlacer, gives the opposite of the
        // look.
        return facesPlacer != sneaking ? looking.getOpposite() : looking;
    }
}
