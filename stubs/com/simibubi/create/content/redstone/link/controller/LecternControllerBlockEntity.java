// Stand-in for Create's LecternControllerBlockEntity: a smart block entity holding the controller item.
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LecternControllerBlockEntity extends SmartBlockEntity {
	protected ItemStack controller = ItemStack.EMPTY;

	public LecternControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
	}

	/** The controller swaps with the one in hand, or is taken when the hand is empty. */
	public void swapControllers(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, BlockState state) {
		net.minecraft.world.item.ItemStack had = controller;
		controller = stack.copyWithCount(1);
		stack.shrink(1);
		player.getInventory().placeItemBackInInventory(had);
		setChanged();
	}

	/** The lectern going: its controller drops beside it. */
	public void dropController(BlockState state) {
		if (level == null || level.isClientSide || controller.isEmpty()) return;
		net.minecraft.core.BlockPos pos = getBlockPos();
		level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, controller.copy()));
		controller = net.minecraft.world.item.ItemStack.EMPTY;
	}
}
