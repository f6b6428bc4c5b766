// Stand-in for Minecraft's Window: keeps a size and GUI scale; there is no real window (handle 0).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /** For the launcher: sets the framebuffer size. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
