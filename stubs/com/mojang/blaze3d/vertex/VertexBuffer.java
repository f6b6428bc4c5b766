// Stand-in for Minecraft's VertexBuffer: keeps the format and index count of the last upload; draws nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private VertexFormat format;
    private int indexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void upload(MeshData mesh) {
        this.format = mesh.drawState().format();
        this.indexCount = mesh.drawState().indexCount();
        mesh.close();
    }

    /**
     * bind, unbind, draw and drawWithShader are empty in this stub, while Minecraft's versions
     * issue OpenGL calls to bind and draw the uploaded buffer.
     */
    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public VertexFormat getFormat() {
        return format;
    }

    public boolean isInvalid() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
