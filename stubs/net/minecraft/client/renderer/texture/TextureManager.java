// Stand-in for Minecraft's TextureManager: keeps textures by location; unknown ones are made as SimpleTextures on first ask.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, "block/"));
        register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES, "particle/"));
        register(MissingTextureAtlasSprite.getLocation(), MissingTextureAtlasSprite.getTexture());
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    /** The atlas at this location, made if it is not there yet. */
    public TextureAtlas getAtlas(ResourceLocation location) {
        AbstractTexture t = byPath.get(location);
        if (t instanceof TextureAtlas atlas) return atlas;
        TextureAtlas atlas = new TextureAtlas(location);
        byPath.put(location, atlas);
        return atlas;
    }

    /**
     * Binds nothing in this stub, whereas Minecraft's method binds the texture, deferring the bind
     * to the render thread when called from elsewhere.
     */
    public void bindForSetup(ResourceLocation location) {
    }

    public void release(ResourceLocation location) {
        AbstractTexture t = byPath.remove(location);
        if (t != null) t.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
