package io.github.priteto.createlanterns.central;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * The core of a central battery: a kinetic block taking rotation from below, with a
 * {@link PowerCoreBlockEntity} inside. A plain core tears its battery down and restores the
 * surrounding blocks when removed; a guarded core does neither and gives no item when picked.
 */
public class PowerCoreBlock extends KineticBlock implements IBE<PowerCoreBlockEntity> {

	/** Whether the battery is formed; the default state uses the block's {@code guarded} flag. */
	public static final BooleanProperty FORMED = BooleanProperty.create("formed");

	/**
	 * Fixed at construction; decides removal, rendering, pick result and the default FORMED value.
	 */
	private final boolean guarded;

	public PowerCoreBlock(BlockBehaviour.Properties properties, boolean guarded) {
		super(properties);
		this.guarded = guarded;
		// Guarded cores start formed, and plain ones start unformed.
		registerDefaultState(defaultBlockState().setValue(FORMED, guarded));
	}

	/** Whether this is the guarded variant. */
	public boolean guarded() {
		return guarded;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(FORMED);
	}

	/** A formed plain core is not drawn as a block model. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// A guarded core always renders its model; a plain one hides it only while formed.
		return !guarded && state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
	}

	/**
	 * Removing a plain core for good (not replaced by itself, not moved by a piston) lets its battery
	 * fall apart and restores the blocks around it for the battery's size.
	 */
	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		// Only a plain core on the server, removed for good, tears the battery down. Guarded cores
		// leave everything as it is.
		if (!guarded && !isMoving && !state.is(newState.getBlock())
			&& level instanceof ServerLevel server) {
			// Size 1 is the fallback when the block entity is missing, so at least the size-1
			// surroundings are restored.
			int size = 1;
			if (level.getBlockEntity(pos) instanceof PowerCoreBlockEntity core) {
				// fallApart runs and the size is read while the block entity still exists.
				core.fallApart();
				size = core.size();
			}
			io.github.priteto.createlanterns.central.CentralBattery.restore(server, pos, size);
		}
		// super runs last because it may remove the block entity used above.
		super.onRemove(state, level, pos, newState, isMoving);
	}

	@Override
	public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
		// Rotation enters only from below, matching the Y axis.
		return face == Direction.DOWN;
	}

	@Override
	public Direction.Axis getRotationAxis(BlockState state) {
		return Direction.Axis.Y;
	}

	/** The core's stress impact is not shown. */
	@Override
	public boolean hideStressImpact() {
		return true;
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		return false;
	}

	/** Placing does nothing beyond setting the block. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

	/** The guarded variant gives no item when picked. */
	@Override
	public ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level,
	                                   BlockPos pos, BlockState state) {
		return guarded ? ItemStack.EMPTY : super.getCloneItemStack(level, pos, state);
	}

	@Override
	public Class<PowerCoreBlockEntity> getBlockEntityClass() {
		return PowerCoreBlockEntity.class;
	}

	@Override
	public BlockEntityType<? extends PowerCoreBlockEntity> getBlockEntityType() {
		return GLBlockEntities.POWER_CORE.get();
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context,
	                            List<Component> tooltip,
	                            TooltipFlag flag) {
		var charge = stack.get(GLDataComponents.CORE_CHARGE);
		float capacity = GLConfig.SERVER.centralBattery().capacity();
		// With no stored charge, or a capacity of zero or less, the tooltip shows 100%. Otherwise
		// charge 250 of 1000 shows 25, and an overfull core is capped at 100.
		int percent = charge == null || capacity <= 0 ? 100
			: Math.round(Math.clamp(charge / capacity, 0, 1) * 100);
		tooltip.add(Component
			.translatable("block.createlanterns.power_core.charge", percent)
			.withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("block.createlanterns.power_core.hint")
			.withStyle(ChatFormatting.DARK_GRAY));
	}
}
