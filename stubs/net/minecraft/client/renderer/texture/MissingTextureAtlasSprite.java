// Stand-in for Minecraft's MissingTextureAtlasSprite: the missing-texture name and its 16x16 contents.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private static DynamicTexture texture;

    public static ResourceLocation getLocation() {
        return MISSING;
    }

    public static SpriteContents create() {
        return new SpriteContents(MISSING, 16, 16);
    }

    /**
     * Builds the texture only; Minecraft also registers it with the texture manager.
     */
    public static DynamicTexture getTexture() {
        if (texture == null) {
            texture = new DynamicTexture(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    texture.getPixels().setPixelRGBA(x, y, (x < 8) ^ (y < 8) ? 0xFFF800F8 : 0xFF000000);
                }
            }
        }
        return texture;
    }
}
