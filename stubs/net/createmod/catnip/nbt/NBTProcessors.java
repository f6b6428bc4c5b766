// Stand-in for Catnip's NBTProcessors: censors block entity data coming from schematics.
package net.createmod.catnip.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * process runs a survival processor first, then a general one that decides the result; with no
 * general one, data of op-only block entities becomes null.
 */
public final class NBTProcessors {
	private static final Map<BlockEntityType<?>, UnaryOperator<CompoundTag>> PROCESSORS = new HashMap<>();
	private static final Map<BlockEntityType<?>, UnaryOperator<CompoundTag>> SURVIVAL_PROCESSORS = new HashMap<>();

	private NBTProcessors() {
	}

	public static synchronized void addProcessor(BlockEntityType<?> type, UnaryOperator<CompoundTag> processor) {
		PROCESSORS.put(type, processor);
	}

	public static synchronized void addSurvivalProcessor(BlockEntityType<?> type, UnaryOperator<CompoundTag> processor) {
		SURVIVAL_PROCESSORS.put(type, processor);
	}

	public static boolean textComponentHasClickEvent(Component component) {
		if (component == null)
			return false;
		if (component.getStyle() != null && component.getStyle().getClickEvent() != null)
			return true;
		for (Component sibling : component.getSiblings())
			if (textComponentHasClickEvent(sibling))
				return true;
		return false;
	}

	public static CompoundTag process(BlockState blockState, BlockEntity blockEntity, CompoundTag compound, boolean survival) {
		if (compound == null)
			return null;
		if (blockEntity == null)
			return compound;
		BlockEntityType<?> type = blockEntity.getType();
		if (survival && SURVIVAL_PROCESSORS.containsKey(type))
			compound = SURVIVAL_PROCESSORS.get(type).apply(compound);
		if (compound != null && PROCESSORS.containsKey(type))
			return PROCESSORS.get(type).apply(compound);
		if (blockEntity.onlyOpCanSetNbt())
			return null;
		return compound;
	}
}
