// Stand-in for Minecraft's ByteBufferBuilder: a growable byte store that vertex builders write into; no native memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int initialCapacity;
    private int used;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.initialCapacity = capacity;
    }

    public int capacity() {
        return Math.max(initialCapacity, used);
    }

    void add(int bytes) {
        used += bytes;
    }

    public void clear() {
        used = 0;
    }

    public void discard() {
        used = 0;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        used = 0;
    }
}
