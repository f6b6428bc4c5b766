// Stand-in for Minecraft's BufferUploader: drawing does nothing here; the mesh is released.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void reset() {
    }

    public static void invalidate() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }

    public static void draw(MeshData mesh) {
        mesh.close();
    }
}
