// Stand-in for Create's MountedStorageManager: the item storages a contraption carries, by local position.
package com.simibubi.create.content.contraptions;

import com.google.common.collect.ImmutableMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.items.IItemHandler;

public class MountedStorageManager {
	protected final Map<BlockPos, IItemHandler> itemStorages = new LinkedHashMap<>();

	public void addItemStorage(BlockPos localPos, IItemHandler storage) {
		itemStorages.put(localPos, storage);
	}

	public ImmutableMap<BlockPos, IItemHandler> getAllItemStorages() {
		return ImmutableMap.copyOf(itemStorages);
	}
}
