// Stand-in for Create's IBE: a block that owns one block entity type, makes it and ticks it when smart.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IBE<T extends BlockEntity> extends EntityBlock {
	Class<T> getBlockEntityClass();

	BlockEntityType<? extends T> getBlockEntityType();

	@Override
	default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return getBlockEntityType().create(pos, state);
	}

	/**
	 * Never null here; Create's gives no ticker unless the block entity class is smart.
	 */
	@Override
	default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
		return (lvl, pos, st, be) -> {
			if (be instanceof SmartBlockEntity smart)
				smart.tick();
		};
	}

	default T getBlockEntity(BlockGetter world, BlockPos pos) {
		BlockEntity be = world.getBlockEntity(pos);
		Class<T> expected = getBlockEntityClass();
		return expected.isInstance(be) ? expected.cast(be) : null;
	}

	default Optional<T> getBlockEntityOptional(BlockGetter world, BlockPos pos) {
		return Optional.ofNullable(getBlockEntity(world, pos));
	}

	default void withBlockEntityDo(BlockGetter world, BlockPos pos, Consumer<T> action) {
		getBlockEntityOptional(world, pos).ifPresent(action);
	}

	/**
	 * Create's also calls destroy on a smart block entity first; this only removes it.
	 */
	static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
		if (!state.hasBlockEntity() || state.is(newState.getBlock()))
			return;
		level.removeBlockEntity(pos);
	}
}
