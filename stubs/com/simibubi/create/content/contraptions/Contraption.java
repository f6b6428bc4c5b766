// Stand-in for Create's Contraption: the blocks, glue and storages a moving structure carries.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

public class Contraption {
	public AbstractContraptionEntity entity;
	public BlockPos anchor;
	public Level world;
	protected Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new LinkedHashMap<>();
	protected List<AABB> superglue = new ArrayList<>();
	protected Map<UUID, BlockFace> stabilizedSubContraptions = new HashMap<>();
	protected MountedStorageManager storage = new MountedStorageManager();

	public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
		return blocks;
	}

	public MountedStorageManager getStorage() {
		return storage;
	}

	/**
	 * Writes only the blocks and the anchor and ignores spawnPacket, while Create also saves the
	 * glue and the mounted storages.
	 */
	public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
		CompoundTag nbt = new CompoundTag();
		ListTag blockList = new ListTag();
		for (StructureTemplate.StructureBlockInfo block : blocks.values()) {
			CompoundTag c = new CompoundTag();
			c.put("Pos", NbtUtils.writeBlockPos(block.pos()));
			c.put("State", NbtUtils.writeBlockState(block.state()));
			if (block.nbt() != null)
				c.put("Data", block.nbt());
			blockList.add(c);
		}
		nbt.put("Blocks", blockList);
		if (anchor != null)
			nbt.put("Anchor", NbtUtils.writeBlockPos(anchor));
		return nbt;
	}
}
