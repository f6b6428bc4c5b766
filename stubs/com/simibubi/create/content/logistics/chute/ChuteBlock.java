// Stand-in for Create's ChuteBlock: a block with a facing (down or horizontal) and a shape.
package com.simibubi.create.content.logistics.chute;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChuteBlock extends Block {
	public static final DirectionProperty FACING = BlockStateProperties.FACING_HOPPER;
	public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);

	/**
	 * No default state is registered, so the default shape is INTERSECTION, the first enum value,
	 * while Create's chute defaults to NORMAL.
	 */
	public ChuteBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(FACING, SHAPE);
	}

	public enum Shape implements StringRepresentable {
		INTERSECTION, WINDOW, NORMAL, ENCASED;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
