/*
 * Manages a weapon head built from several blocks in a line along FACING, each tagged with a cell
 * index, with the block entity only on the anchor cell. Placement puts the last index at the
 * clicked position and needs the cells ahead to be free; setPlacedBy, the event handlers placed
 * and settle then fill in the rest or refund the item. Scheduled ticks from onPlace, updateShape
 * and afterMove break every remaining cell once any is missing, unless that position still waits
 * in the shared PAID map. Removing the anchor empties the cog behind it and tells its block
 * entity; wrench, goggle and schematic hooks redirect to the anchor.
 */
package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;
import com.simibubi.create.api.schematic.requirement.SpecialBlockItemRequirement;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A weapon head whose body spans {@link #cells()} blocks along its facing. Only
 * the anchor cell carries the block entity; the other cells are plain parts that
 * are checked and cleared together with it.
 */
public abstract class WeaponHeadBlock extends Block
        implements EntityBlock, WeaponPart, IWrenchable, IProxyHoveringInformation,
                SpecialBlockItemRequirement, BlockSubLevelAssemblyListener {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Delay, in game ticks, of every scheduled body check made by onPlace, updateShape and
     * afterMove.
     */
    private static final int CHECK_AFTER = 1;

    // placements still to be checked on the next level tick; the value tells
    // whether the item is refunded if the body cannot be completed
    private static final Map<GlobalPos, Boolean> PAID = new HashMap<>();

    protected WeaponHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces north, is unlit and, when cells exist, sits at the anchor index, so
        // a head created without placement logic still carries the block entity.
        BlockState state = stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false);
        IntegerProperty cell = cellProperty();
        registerDefaultState(cell == null ? state : state.setValue(cell, anchorCell()));
    }

    /**
     * Length of the body in blocks; indices run from 0 to cells() - 1, and getStateForPlacement
     * puts the highest index at the clicked position.
     */
    public abstract int cells();

    /**
     * Index of the one cell that holds the block entity, costs the item in schematics and drops
     * when the body breaks.
     */
    public abstract int anchorCell();

    /** The cell index property, or null when the body never spans cells. */
    protected @Nullable abstract IntegerProperty cellProperty();

    protected abstract BlockEntityType<? extends WeaponHeadBlockEntity> headType();

    protected abstract VoxelShape shape(int cell, Direction facing);

    public abstract Block mountBlock();

    public abstract Block cogBlock();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The cell property is only registered when present, so reading or setting it must go
        // through the guarded cell methods below.
        builder.add(FACING, LIT);
        IntegerProperty cell = cellProperty();
        if (cell != null) builder.add(cell);
    }

    @Override
    public Direction facing(BlockState state) {
        return state.getValue(FACING);
    }

    public int cell(BlockState state) {
        IntegerProperty cell = cellProperty();
        // Heads without the property always report index 0.
        return cell == null ? 0 : state.getValue(cell);
    }

    // heads without a cell property keep their state unchanged
    public BlockState cell(BlockState state, int cell) {
        IntegerProperty property = cellProperty();
        return property == null ? state : state.setValue(property, cell);
    }

    public BlockPos anchor(BlockPos at, BlockState state) {
        return WeaponParts.anchor(at, state.getValue(FACING), anchorCell(), cell(state));
    }

    public boolean isCell(BlockState state, Direction facing, int cell) {
        // Only this exact block matches, so another head type in the same spot never counts as a
        // cell.
        return state.is(this) && state.getValue(FACING) == facing && cell(state) == cell;
    }

    public boolean whole(BlockGetter level, BlockPos anchor, Direction facing) {
        // Every index must sit at the position WeaponParts.cell gives for it, with the same
        // facing; the first mismatch ends the check.
        for (int cell = 0; cell < cells(); cell++) {
            if (!isCell(level.getBlockState(WeaponParts.cell(anchor, facing, anchorCell(), cell)), facing, cell)) return false;
        }
        return true;
    }

    // the head whose last cell sits right in front of the cog, if any
    public static @Nullable WeaponHeadBlockEntity headBefore(BlockGetter level, BlockPos cog, Direction facing) {
        // The block one step along facing from the cog must be this head's last, back-most cell;
        // the block entity is then looked up at the anchor derived from it.
        BlockPos back = cog.relative(facing);
        BlockState state = level.getBlockState(back);
        if (!(state.getBlock() instanceof WeaponHeadBlock head)) return null;
        if (!head.isCell(state, facing, head.cells() - 1)) return null;
        return level.getBlockEntity(head.anchor(back, state)) instanceof WeaponHeadBlockEntity found ? found : null;
    }

    private static boolean free(Level level, BlockPos at) {
        // A cell spot must be inside the build height, inside the world border and hold a
        // replaceable block.
        return !level.isOutsideBuildHeight(at) && level.getWorldBorder().isWithinBounds(at)
                && level.getBlockState(at).canBeReplaced();
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = WeaponParts.facing(context, false);
        Level level = context.getLevel();
        BlockPos back = context.getClickedPos();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // Without a player the obstruction test uses an empty collision context.
        CollisionContext collision = context.getPlayer() == null ? CollisionContext.empty() : CollisionContext.of(context.getPlayer());
        // every cell ahead of the clicked one must be free and unobstructed
        for (int offset = 1; offset < cells(); offset++) {
            BlockPos at = back.relative(facing, offset);
            // Each step forward lowers the index: with cells() = 3 the clicked spot gets index 2,
            // offset 1 gets index 1 and offset 2 gets index 0; one blocked spot cancels the
            // placement by returning null.
            if (!free(level, at) || !level.isUnobstructed(cell(state, cells() - 1 - offset), at, collision)) return null;
        }
        return cell(state, cells() - 1);
    }

    // fills in the missing cells of the body around pos, or does nothing if any
    // of them is held by another block
    private boolean complete(Level level, BlockPos pos, BlockState state) {
        // All cell positions are derived from the anchor, so the check works from whichever cell
        // pos is.
        Direction facing = state.getValue(FACING);
        BlockPos anchor = anchor(pos, state);
        // First pass only checks: a spot passes if it is pos itself, already the right cell, or
        // free, so nothing is written unless the whole body fits.
        for (int cell = 0; cell < cells(); cell++) {
            BlockPos at = WeaponParts.cell(anchor, facing, anchorCell(), cell);
            if (at.equals(pos) || isCell(level.getBlockState(at), facing, cell) || free(level, at)) continue;
            return false;
        }
        for (int cell = 0; cell < cells(); cell++) {
            BlockPos at = WeaponParts.cell(anchor, facing, anchorCell(), cell);
            if (at.equals(pos) || isCell(level.getBlockState(at), facing, cell)) continue;
            // Missing cells are written unlit with full block updates, which in turn runs onPlace
            // and schedules their checks.
            level.setBlock(at, cell(state, cell).setValue(LIT, false), Block.UPDATE_ALL);
        }
        return true;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) return;
        // The placed cell may already be gone or replaced by the time this runs, so it is read
        // back from the level.
        boolean stands = isCell(level.getBlockState(pos), state.getValue(FACING), cell(state));
        // Because && binds tighter than ||, this returns when the body was completed or when block
        // snapshots are being captured, which leaves entity placements to the place event.
        if (stands && complete(level, pos, state) || level.captureBlockSnapshots) return;
        // placed without an entity and the body could not be completed: give the item back
        if (placer == null && stack != null && stack.is(asItem())) {
            if (stands) level.removeBlock(pos, false);
            popResource(level, pos, new ItemStack(this));
            return;
        }
    }

    // incomplete bodies placed by an entity are checked again on the next tick;
    // players with infinite materials get no refund
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        // Runs for server levels only; the block at pos is read again because the event may fire
        // after other changes.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof WeaponHeadBlock head)) return;
        // A body that is already whole needs no follow-up.
        if (head.whole(level, head.anchor(pos, state), state.getValue(FACING))) return;
        // The key is made immutable so it stays valid as a map key; entities that are not players
        // always get the refund flag.
        PAID.put(GlobalPos.of(level.dimension(), pos.immutable()), !(event.getEntity() instanceof Player player && player.hasInfiniteMaterials()));
    }

    public static void settle(LevelTickEvent.Post event) {
        // Only entries of the ticking level's dimension are handled; the keys are copied into a
        // list first so removing them does not change the map while it is being walked.
        if (PAID.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        for (GlobalPos at : PAID.keySet().stream().filter(key -> key.dimension().equals(level.dimension())).toList()) {
            // Each entry is removed before any check, so it is handled once even when its chunk is
            // unloaded or the head is gone.
            boolean refund = PAID.remove(at);
            BlockPos pos = at.pos();
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof WeaponHeadBlock head)) continue;
            // A body that is whole, or can still be completed now, is kept; otherwise the placed
            // cell is removed and the item refunded only if flagged.
            if (head.whole(level, head.anchor(pos, state), state.getValue(FACING)) || head.complete(level, pos, state)) continue;
            level.removeBlock(pos, false);
            if (refund) popResource(level, pos, new ItemStack(head));
        }
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // check the body again once it has arrived
        resultingLevel.scheduleTick(newPos, this, CHECK_AFTER);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide) return;
        // arriving cells get checked on a delayed tick
        if (!oldState.is(this)) {
            // A cell arriving from another block is checked later rather than now, since its
            // neighbours may not be in place yet.
            level.scheduleTick(pos, this, CHECK_AFTER);
            return;
        }
        // Changes to FACING or LIT alone keep the cell.
        if (cell(oldState) == cell(state)) return;
        // a cell changed its index: drop it, refunding only when it was the anchor
        level.removeBlock(pos, false);
        if (cell(oldState) == anchorCell()) popResource(level, pos, new ItemStack(this));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // only neighbours along the facing axis belong to the body
        Direction facing = state.getValue(FACING);
        // Neighbours on other axes are ignored entirely.
        if (direction.getAxis() != facing.getAxis()) return state;
        // The neighbour in the facing direction should hold the next lower index and the one
        // behind the next higher; with cell 1 of 3, forward expects 0 and backward expects 2.
        int other = cell(state) + (direction == facing ? -1 : 1);
        // Ends of the body have no neighbour to expect, matching neighbours need nothing, and
        // clients never schedule ticks.
        if (other < 0 || other >= cells() || isCell(neighbour, facing, other) || level.isClientSide()) return state;
        level.scheduleTick(pos, this, CHECK_AFTER);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        Direction facing = state.getValue(FACING);
        BlockPos anchor = anchor(pos, state);
        // Positions still in PAID are left to settle, which decides between completing and
        // refunding.
        if (whole(level, anchor, facing) || PAID.containsKey(GlobalPos.of(level.dimension(), pos))) return;
        // a broken body breaks all its remaining cells; only the anchor drops
        for (int cell = 0; cell < cells(); cell++) {
            BlockPos at = WeaponParts.cell(anchor, facing, anchorCell(), cell);
            if (isCell(level.getBlockState(at), facing, cell)) {
                // Only cells still matching their index are destroyed, and only the anchor drops
                // its item.
                level.destroyBlock(at, cell == anchorCell());
            }
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Client side, state changes within the same block and non-anchor cells take the default
        // removal only.
        if (level.isClientSide || state.is(newState.getBlock()) || cell(state) != anchorCell()) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        Direction facing = state.getValue(FACING);
        // The cog position is derived from the anchor, facing and body length; it is only emptied
        // when loaded and facing the same way.
        BlockPos at = WeaponParts.cog(pos, facing, anchorCell(), cells());
        // the anchor is gone: empty the cog behind the head
        if (level.isLoaded(at) && level.getBlockEntity(at) instanceof WeaponCogBlockEntity cog && cog.facing() == facing) {
            cog.load(0.0F);
        }
        // Piston moves skip the broken notice; this runs before the super call so the block entity
        // is still in the level.
        if (!movedByPiston && level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof WeaponHeadBlockEntity weapon) {
            weapon.broken(server);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // breaks that drop nothing also clear the anchor without drops
        BlockPos anchor = anchor(pos, state);
        // Clearing the anchor now with drops suppressed stops the later scheduled tick from
        // dropping it after a creative or wrong-tool break of another cell.
        if (!level.isClientSide && (player.isCreative() || !player.hasCorrectToolForDrops(state, level, pos))
                && !anchor.equals(pos) && isCell(level.getBlockState(anchor), state.getValue(FACING), anchorCell())) {
            level.setBlock(anchor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // A plain wrench click does nothing on any cell.
        return InteractionResult.PASS;
    }

    // sneak-wrenching any cell acts on the anchor
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos anchor = anchor(context.getClickedPos(), state);
        BlockState anchored = level.getBlockState(anchor);
        // When the clicked cell is the anchor, or the anchor no longer holds the right cell, the
        // default sneak-wrench acts on the clicked block.
        if (anchor.equals(context.getClickedPos()) || !isCell(anchored, state.getValue(FACING), anchorCell())) {
            return IWrenchable.super.onSneakWrenched(state, context);
        }
        // The hit result is rebuilt to point at the anchor position while keeping the click
        // location, face and inside flag, so the default handling removes and picks up the anchor.
        UseOnContext moved = new UseOnContext(level, context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(context.getClickLocation(), context.getClickedFace(), anchor, context.isInside()));
        return IWrenchable.super.onSneakWrenched(anchored, moved);
    }

    @Override
    public ItemRequirement getRequiredItems(BlockState state, @Nullable BlockEntity blockEntity) {
        // Only the anchor cell costs one item; every other cell reports INVALID, so one head
        // counts once.
        return cell(state) == anchorCell()
                ? new ItemRequirement(ItemRequirement.ItemUseType.CONSUME, asItem())
                : ItemRequirement.INVALID;
    }

    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        // Goggle information is read from the anchor, where the block entity lives.
        return state.getBlock() == this ? anchor(pos, state) : pos;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring change only FACING; the cell index stays, so the order along the
        // body is kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(cell(state), state.getValue(FACING));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        WeaponParts.hint(this, tooltip);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // No pathfinding type may path through any cell.
        return false;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor gets a block entity; other cells return null.
        return cell(state) == anchorCell() ? headType().create(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is given only for the anchor with a matching type, on whichever side asks,
        // and just forwards to the block entity's tick.
        return type == headType() && cell(state) == anchorCell()
                ? (ticked, pos, current, head) -> {
                    if (head instanceof WeaponHeadBlockEntity weapon) weapon.tick();
                } : null;
    }
}
