// Stand-in for Minecraft's GuiSpriteManager: the GUI sprite atlas (sprites from textures/gui/sprites).
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    public static final ResourceLocation LOCATION = ResourceLocation.withDefaultNamespace("textures/atlas/gui.png");
    private final TextureAtlas atlas;

    public GuiSpriteManager(TextureManager textures) {
        this.atlas = new TextureAtlas(LOCATION, "gui/sprites/");
        textures.register(LOCATION, atlas);
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return atlas.getSprite(name);
    }
}
