// Stand-in for Ponder's PonderLevel: a client-side level a scene builds in; keeps its blocks, block entities and entities.
package net.createmod.ponder.api.level;

import java.util.ArrayList;
import java.util.List;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Holds its scene and a recipe manager; getBlockEntities copies block entities from every chunk
 * loadedChunks returns.
 */
public class PonderLevel extends Level {
	public PonderScene scene;
	private final RecipeManager recipeManager = new RecipeManager();

	public PonderLevel(RegistryAccess registryAccess) {
		super(Level.OVERWORLD, true, registryAccess);
	}

	@Override
	public RecipeManager getRecipeManager() {
		return recipeManager;
	}

	public List<BlockEntity> getBlockEntities() {
		List<BlockEntity> all = new ArrayList<>();
		for (LevelChunk chunk : loadedChunks())
			all.addAll(chunk.getBlockEntities().values());
		return all;
	}
}
