// Stand-in for Create's BracketedBlockEntityBehaviour: keeps the bracket a block entity wears, if any.
package com.simibubi.create.content.decoration.bracket;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

public class BracketedBlockEntityBehaviour extends BlockEntityBehaviour {
	public static final BehaviourType<BracketedBlockEntityBehaviour> TYPE = new BehaviourType<>("bracket");

	private BlockState bracket;

	public BracketedBlockEntityBehaviour(SmartBlockEntity be) {
		super(be);
	}

	public void applyBracket(BlockState state) {
		this.bracket = state;
		blockEntity.notifyUpdate();
	}

	/** Takes the bracket off and gives back what it was. */
	public BlockState removeBracket(boolean inOnReplacedContext) {
		BlockState removed = bracket;
		bracket = null;
		if (!inOnReplacedContext) blockEntity.notifyUpdate();
		return removed;
	}

	public boolean isBracketPresent() {
		return bracket != null;
	}

	public BlockState getBracket() {
		return bracket;
	}

	/**
	 * This stub has no matching read, so a saved bracket is not restored from the tag, unlike
	 * Create, which reads "Bracket" back.
	 */
	@Override
	public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
		if (bracket != null)
			nbt.put("Bracket", NbtUtils.writeBlockState(bracket));
	}

	@Override
	public BehaviourType<?> getType() {
		return TYPE;
	}
}
