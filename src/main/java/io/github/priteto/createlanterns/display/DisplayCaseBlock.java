/*
 * A single-slot display block whose held ring or staff lives in its block entity, which the block
 * reaches through level.getBlockEntity for every action. Placement sets the facing and, on the
 * server, tells the block entity which player placed it. Storing and taking change the inventory
 * only on the server, while the client just reports success. Breaking speed and the drop on
 * removal both ask the block entity whether it holds something and who may act on it.
 */
package io.github.priteto.createlanterns.display;

import com.mojang.serialization.MapCodec;

import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.Staffs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A glass case showing one ring or staff, turned toward whoever placed it.
 *
 * <p>Using a ring on an empty case puts it behind the glass; using the case with an empty hand
 * gives it back to its keeper. See {@link DisplayCaseBlockEntity} for who may break the case.
 */
public class DisplayCaseBlock extends BaseEntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	public static final MapCodec<DisplayCaseBlock> CODEC = simpleCodec(DisplayCaseBlock::new);

	public DisplayCaseBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// NORTH is only the default; getStateForPlacement picks the real facing.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The player's horizontal direction points away from them, so its opposite turns the case
		// toward the placer: a player looking north gets a case facing south.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new DisplayCaseBlockEntity(pos, state);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Only the server records the placer, and only when the placer is a player, so a case
		// placed any other way is never told who placed it.
		if (!level.isClientSide && placer instanceof Player player
			&& level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity shown) {
			shown.placed(player);
		}
	}

	/** A ring or staff goes into an empty case. */
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
		Player player, InteractionHand hand, BlockHitResult hit) {
		// Anything but a ring or staff, a missing block entity or an occupied case falls through
		// to the empty-hand interaction instead of being consumed.
		if (!(stack.getItem() instanceof RingItem || Staffs.isStaff(stack))
			|| !(level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity shown) || shown.holds()) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// store runs before shrink, so it is handed the stack with the item still in it; only one
		// item leaves the stack.
		if (!level.isClientSide) {
			shown.store(stack, player);
			stack.shrink(1);
		}
		// Gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	/** The keeper, or anyone when nobody keeps it, takes the ring back. */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The holds check comes before keptBy, so an empty case passes whoever uses it.
		if (!(level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity shown) || !shown.holds() || !shown.keptBy(player)) {
			return InteractionResult.PASS;
		}
		if (!level.isClientSide) {
			ItemStack ring = shown.take();
			// When the inventory has no room, the ring is dropped by the player instead of being
			// lost.
			if (!player.getInventory().add(ring)) player.drop(ring, false);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Nobody but those allowed makes any progress breaking the case. */
	@Override
	protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// Zero progress means mining never finishes for a refused player, however long they dig;
		// without the block entity the usual speed applies.
		return level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity shown && !shown.mayBreak(player)
			? 0.0F : super.getDestroyProgress(state, player, level, pos);
	}

	/** A broken case lets its ring fall. */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// A change of state within the same block, such as a new facing, keeps the item; it falls
		// only when the block itself is replaced, and super.onRemove runs after, while the block
		// entity can still be read.
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity shown
			&& shown.holds()) {
			Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, shown.take());
		}
		super.onRemove(state, level, pos, newState, movedByPiston);
	}
}
