// Stand-in for Minecraft's MainTarget: the screen's RenderTarget.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        createBuffers(width, height, false);
    }
}
