// Stand-in for Minecraft's ModelManager: keeps baked models by name; with no model loading here, unknown ones are the empty missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final TextureManager textures;
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final Map<BlockState, BakedModel> blockModels = new HashMap<>();
    private final BakedModel missing;

    public ModelManager(TextureManager textures) {
        this.textures = textures;
        // The game's missing model is a textured cube; this one has no quads at all, and only its
        // particle sprite is the missing texture.
        this.missing = new SimpleBakedModel(List.of(), Map.of(), true, true, false,
                textures.getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(MissingTextureAtlasSprite.getLocation()));
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModels.getOrDefault(state, missing);
    }

    /** Puts a baked model under a name, as model baking would. */
    public void register(ModelResourceLocation location, BakedModel model) {
        models.put(location, model);
    }

    public void registerBlock(BlockState state, BakedModel model) {
        blockModels.put(state, model);
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return textures.getAtlas(location);
    }
}
