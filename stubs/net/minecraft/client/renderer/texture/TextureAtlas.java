// Stand-in for Minecraft's TextureAtlas: gives each asked-for sprite a slot; sizes come from the sprite's PNG on the classpath when present.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    @Deprecated
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    @Deprecated
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final int SIZE = 4096;

    private final ResourceLocation location;
    private final String spriteFolder;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int nextX;
    private int nextY;
    private int rowHeight;

    public TextureAtlas(ResourceLocation location) {
        this(location, "");
    }

    public TextureAtlas(ResourceLocation location, String spriteFolder) {
        this.location = location;
        this.spriteFolder = spriteFolder;
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Any name gets a new slot on first request here; Minecraft stitches sprites at reload and
     * gives the missing sprite for unknown names.
     */
    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, this::place);
    }

    private TextureAtlasSprite place(ResourceLocation name) {
        int w = 16, h = 16;
        String path = "assets/" + name.getNamespace() + "/textures/" + spriteFolder + name.getPath() + ".png";
        try (InputStream in = TextureAtlas.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                try (NativeImage image = NativeImage.read(in)) {
                    w = image.getWidth();
                    h = image.getHeight();
                }
            }
        } catch (Exception ignored) {
        }
        // Minecraft sizes its atlas to the stitched sprites, while here it stays 4096 square, and
        // rows past the bottom are not checked.
        if (nextX + w > SIZE) {
            nextX = 0;
            nextY += rowHeight;
            rowHeight = 0;
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(location, new SpriteContents(name, w, h), SIZE, SIZE, nextX, nextY);
        nextX += w;
        rowHeight = Math.max(rowHeight, h);
        return sprite;
    }

    public int getWidth() {
        return SIZE;
    }

    public int getHeight() {
        return SIZE;
    }
}
