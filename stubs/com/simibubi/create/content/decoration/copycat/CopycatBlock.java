// Stand-in for Create's CopycatBlock: a block that takes on another block's look.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.level.block.Block;

/**
 * Unlike Create's CopycatBlock, this class does not implement IWrenchable, so WrenchItem treats a
 * copycat as a plain block and never calls the onWrenched below.
 */
public abstract class CopycatBlock extends Block {
	public CopycatBlock(Properties properties) {
		super(properties);
	}

	/** A wrench takes the material off, handing back the item it was made of. */
	public net.minecraft.world.InteractionResult onWrenched(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.item.context.UseOnContext context) {
		if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof CopycatBlockEntity copycat) || !copycat.hasCustomMaterial())
			return net.minecraft.world.InteractionResult.PASS;
		if (!context.getLevel().isClientSide) {
			if (context.getPlayer() != null && !context.getPlayer().isCreative())
				context.getPlayer().getInventory().placeItemBackInInventory(copycat.getConsumedItem());
			copycat.setMaterial(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
			copycat.setConsumedItem(net.minecraft.world.item.ItemStack.EMPTY);
		}
		return net.minecraft.world.InteractionResult.SUCCESS;
	}

	/** A block item used on the copycat becomes its material. */
	@Override
	protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
		if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem item) || !(level.getBlockEntity(pos) instanceof CopycatBlockEntity copycat) || copycat.hasCustomMaterial())
			return super.useItemOn(stack, state, level, pos, player, hand, hit);
		if (!level.isClientSide) {
			copycat.setMaterial(item.getBlock().defaultBlockState());
			copycat.setConsumedItem(stack);
			stack.consume(1, player);
		}
		return net.minecraft.world.ItemInteractionResult.SUCCESS;
	}

	/** Breaking the copycat spills its material's item. */
	@Override
	protected void onRemove(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState newState, boolean movedByPiston) {
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CopycatBlockEntity copycat && !copycat.getConsumedItem().isEmpty())
			net.minecraft.world.level.block.Block.popResource(level, pos, copycat.getConsumedItem());
		super.onRemove(state, level, pos, newState, movedByPiston);
	}
}
