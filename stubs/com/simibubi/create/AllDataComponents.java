// Stand-in for Create's AllDataComponents: the item data component types the mod reads.
package com.simibubi.create;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;

/**
 * Builds these component types without registering them anywhere, unlike Create, which registers
 * each of its data components in the game's data component registry.
 */
public class AllDataComponents {
	public static final DataComponentType<String> SCHEMATIC_FILE = DataComponentType.<String>builder()
			.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build();
	public static final DataComponentType<String> SCHEMATIC_OWNER = DataComponentType.<String>builder()
			.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build();
	public static final DataComponentType<BlockPos> TRACK_TARGETING_ITEM_SELECTED_POS = DataComponentType.<BlockPos>builder()
			.persistent(BlockPos.CODEC).networkSynchronized(BlockPos.STREAM_CODEC).build();
}
