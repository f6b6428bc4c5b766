// Stand-in for Minecraft's NativeImage: an RGBA pixel array in memory (ABGR ints), PNG reading by ImageIO; upload does nothing.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // One zeroed int per pixel whatever the format or clear flag; Minecraft allocates width ×
        // height × components bytes, left unset unless clear is true.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not read image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
                out.setPixelRGBA(x, y, abgr);
            }
        }
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new java.io.ByteArrayInputStream(bytes));
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    public int getPixelRGBA(int x, int y) {
        // Unlike Minecraft's, any format passes; only bounds and closing are checked.
        check(x, y);
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Format format() {
        return format;
    }

    public int[] getPixelsRGBA() {
        return pixels.clone();
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    public void upload(int level, int x, int y, boolean close) {
        if (close) close();
    }

    public void upload(int level, int x, int y, int srcX, int srcY, int w, int h, boolean mipmap, boolean close) {
        if (close) close();
    }

    public void upload(int level, int x, int y, int srcX, int srcY, int w, int h, boolean blur, boolean clamp,
                       boolean mipmap, boolean close) {
        if (close) close();
    }

    public void downloadTexture(int level, boolean opaque) {
        // Reads no texture; when opaque it only sets every alpha byte to 255, where Minecraft
        // fills the pixels from GL first.
        if (opaque) {
            for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return components;
        }
    }

    public enum InternalGlFormat {
        RGBA, RGB, RG, RED
    }
}
