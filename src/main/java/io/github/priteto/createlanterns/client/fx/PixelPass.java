package io.github.priteto.createlanterns.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.LightZoneRenderer;
import io.github.priteto.createlanterns.client.render.PixelZones;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * The single pixel-light pass: the light zones, the mark visuals, the ring beams and the effects
 * all stream their quads into one buffer, which is then ended under
 * {@link GLRenderTypes#PIXEL_LIGHT} to upload them all and draw the pass.
 */
public final class PixelPass {

    /**
     * One 2^18-byte (262144) buffer source kept for this pass alone, so ending PIXEL_LIGHT here
     * draws only these quads.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));

    private static long built;

    private PixelPass() {}

    /** Render the whole pixel-light pass for this frame. */
    public static void render(Camera camera, float partialTick) {
        long t0 = System.nanoTime();
        // Advance the light zones' frame before any quads are built.
        LightZoneRenderer.nextFrame();
        VertexConsumer buffer = BUFFERS.getBuffer(GLRenderTypes.PIXEL_LIGHT);
        PixelZones.render(buffer, camera, partialTick);
        MarkVisuals.renderPixels(buffer, camera, partialTick);
        RingBeams.renderPixels(buffer, camera, partialTick);
        Fx.renderPixels(buffer, camera, partialTick);
        // Timed before endBatch, so builtNanos covers quad building only, not the upload or draw.
        built = System.nanoTime() - t0;
        // All four contributors must have streamed their quads before this single end and draw.
        BUFFERS.endBatch(GLRenderTypes.PIXEL_LIGHT);
    }

    /** Nanoseconds spent building the pass's quads in the last frame, before the draw. */
    public static long builtNanos() {
        return built;
    }
}
