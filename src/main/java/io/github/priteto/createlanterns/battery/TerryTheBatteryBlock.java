package io.github.priteto.createlanterns.battery;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Terry the Battery: a {@link PowerBatteryBlock} that never runs dry, with its own shape and
 * tooltip.
 */
public class TerryTheBatteryBlock extends PowerBatteryBlock {
	/**
	 * Writes the spectrum under "spectrum" and reads it back through the constructor.
	 */
	public static final MapCodec<TerryTheBatteryBlock> CODEC = RecordCodecBuilder
		.mapCodec(instance -> instance
			.group(
				GLRegistries.SPECTRUM.holderByNameCodec()
					.fieldOf("spectrum")
					.forGetter(block -> block.light),
				propertiesCodec()
			)
			.apply(instance, TerryTheBatteryBlock::new));

	/** The cell body plus the plug on top. */
	private static final VoxelShape SHAPE = Shapes.or(
		box(3.5, 0, 3.5, 12.5, 9, 12.5),
		box(6.8, 9, 6.6, 9.5, 10.4, 9.3)
	);

	/**
	 * Held here so the codec's getter can read the spectrum back.
	 */
	private final Holder<Spectrum> light;

	public TerryTheBatteryBlock(Holder<Spectrum> spectrum, BlockBehaviour.Properties properties) {
		super(spectrum, properties);
		this.light = spectrum;
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	/** Whether a state is the infinite variant, told apart by block rather than by capacity. */
	public static boolean isTerry(BlockState state) {
		// Drives every endless-variant check in the battery entity.
		return state.getBlock() instanceof TerryTheBatteryBlock;
	}

	/** Whether a stack places the infinite variant. */
	public static boolean isTerry(ItemStack stack) {
		// Lets the item side spot the endless variant before any block is placed.
		return stack.getItem() instanceof BlockItem blockItem
			&& blockItem.getBlock() instanceof TerryTheBatteryBlock;
	}

	@Override
	protected VoxelShape getShape(
		BlockState state, BlockGetter level, BlockPos pos, CollisionContext context
	) {
		return SHAPE;
	}

	/** Notes the endless charge in the item tooltip. */
	@Override
	public void appendHoverText(
		ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag
	) {
		// Only the endless-charge line is added here; nothing is taken from the parent's hover
		// text.
		tooltip.add(
			Component.translatable("block.createlanterns.terry_the_battery.charge")
				.withStyle(ChatFormatting.GRAY)
		);
	}
}
