// Stand-in for Minecraft's Tesselator: the shared byte store that hands out BufferBuilders.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator(786432);
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) {
        this.buffer = new ByteBufferBuilder(capacity);
    }

    public Tesselator() {
        this(786432);
    }

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }

    public void clear() {
        buffer.clear();
    }
}
