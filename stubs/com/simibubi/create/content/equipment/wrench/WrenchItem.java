// Stand-in for Create's WrenchItem: used on a block, the block's wrench reaction runs (sneaking: onSneakWrenched, else onWrenched); blocks without their own react as IWrenchable's defaults.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class WrenchItem extends Item {
	private static final IWrenchable PLAIN = new IWrenchable() {
	};

	public WrenchItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Player player = context.getPlayer();
		BlockState state = context.getLevel().getBlockState(context.getClickedPos());
		if (player == null || !player.mayBuild() || state.isAir())
			return super.useOn(context);
		IWrenchable actor = state.getBlock() instanceof IWrenchable wrenchable ? wrenchable : PLAIN;
		return player.isShiftKeyDown() ? actor.onSneakWrenched(state, context) : actor.onWrenched(state, context);
	}
}
