// Stand-in for Minecraft's MultiBufferSource: hands out one vertex builder per render type and ends batches by drawing (which does nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return immediateWithBuffers(new LinkedHashMap<>(), buffer);
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            if (builder != null && !type.canConsolidateConsecutiveGeometry()) {
                endBatch(type, builder);
                builder = null;
            }
            if (builder != null) return builder;
            ByteBufferBuilder bytes = fixedBuffers.get(type);
            if (bytes == null) {
                if (lastSharedType != null && lastSharedType != type) endBatch(lastSharedType);
                bytes = sharedBuffer;
                lastSharedType = type;
            }
            builder = new BufferBuilder(bytes, type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) endBatch(type);
            for (RenderType type : new java.util.ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) endBatch(type, builder);
            if (type == lastSharedType) lastSharedType = null;
        }

        private void endBatch(RenderType type, BufferBuilder builder) {
            startedBuilders.remove(type);
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
            if (type == lastSharedType) lastSharedType = null;
        }
    }
}
