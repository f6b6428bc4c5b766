// Stand-in for Minecraft's BufferBuilder: counts the vertices it is given in a mode and format; stores nothing drawable.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

/**
 * Colour, UV, overlay, light and normal setters ignore their arguments in this stub and only
 * return the builder, while Minecraft's BufferBuilder writes each value into the current vertex.
 */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    @Nullable
    public MeshData build() {
        ensureBuilding();
        building = false;
        if (vertices == 0) return null;
        // The index type is fixed at INT in this stub, whereas Minecraft picks the smallest index
        // type that fits the vertex count.
        return new MeshData(new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode, VertexFormat.IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    public int vertexCount() {
        return vertices;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        vertices++;
        buffer.add(format.getVertexSize());
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
