// Stand-in for Minecraft's VertexFormat: an ordered list of named elements; draw modes; no GL setup.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<String> names;
    private final List<VertexFormatElement> elements;

    VertexFormat(List<String> names, List<VertexFormatElement> elements) {
        this.names = List.copyOf(names);
        this.elements = List.copyOf(elements);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement e : elements) size += e.byteSize();
        return size;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static final class Builder {
        private final List<String> names = new ArrayList<>();
        private final List<VertexFormatElement> elements = new ArrayList<>();

        public Builder add(String name, VertexFormatElement element) {
            names.add(name);
            elements.add(element);
            return this;
        }

        /**
         * The byte count is ignored, so the built format holds no padding and its vertex size
         * leaves it out; Minecraft counts padding in the vertex size.
         */
        public Builder padding(int bytes) {
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(names, elements);
        }
    }

    public enum Mode {
        LINES(2, 2), LINE_STRIP(2, 1), DEBUG_LINES(2, 2), DEBUG_LINE_STRIP(2, 1), TRIANGLES(3, 3),
        TRIANGLE_STRIP(3, 1), TRIANGLE_FAN(3, 1), QUADS(4, 4);

        public final int primitiveLength;
        public final int primitiveStride;

        Mode(int primitiveLength, int primitiveStride) {
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
        }

        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT, INT
    }
}
