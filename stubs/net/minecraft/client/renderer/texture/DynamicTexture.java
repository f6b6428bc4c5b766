// Stand-in for Minecraft's DynamicTexture: a texture over a NativeImage kept in memory; upload does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    /**
     * Sends nothing to the GPU here, unlike Minecraft.
     */
    public void upload() {
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage image) {
        if (pixels != null) pixels.close();
        this.pixels = image;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
