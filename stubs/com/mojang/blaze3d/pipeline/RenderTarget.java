// Stand-in for Minecraft's RenderTarget: keeps its size, ids and clear colour; binding and clearing do nothing.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    public int filterMode;
    private final float[] clearChannels = {1f, 1f, 1f, 0f};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        // Ids come from GlStateManager's counter, so frameBufferId is a texture id; Minecraft's
        // RenderTarget creates a GL framebuffer with colour and depth textures. clearError is
        // ignored here.
        this.frameBufferId = GlStateManager._genTexture();
        this.colorTextureId = GlStateManager._genTexture();
        if (useDepth) this.depthBufferId = GlStateManager._genTexture();
    }

    public void destroyBuffers() {
        frameBufferId = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }

    public void setFilterMode(int mode) {
        this.filterMode = mode;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void bindRead() {
    }

    public void unbindRead() {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void blitToScreen(int width, int height) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
