package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Holds back our translucent and light render types while a shader pack is in use, and draws them
 * later in {@link #draw} with the fog and matrices they were gathered under.
 *
 * <p>World and hand geometry are gathered into separate batches; the hand batch is drawn with the
 * matrices captured in {@link #beginHand}.
 */
public final class PackLight {
    /* The render types that are held back. */
    private static final List<RenderType> TYPES = List.of(
        GLRenderTypes.FX_SMOKE, GLRenderTypes.HARDLIGHT, GLRenderTypes.FX, GLRenderTypes.BEAM,
        GLRenderTypes.HARDLIGHT_DARK, GLRenderTypes.FX_DARK, GLRenderTypes.BEAM_DARK
    );

    /**
     * A LinkedHashMap keeps insertion order, so the builders end their batch in the order of
     * TYPES.
     */
    private static SequencedMap<RenderType, ByteBufferBuilder> kept() {
        var out = new LinkedHashMap<RenderType, ByteBufferBuilder>();
        for (RenderType type : TYPES) out.put(type, new ByteBufferBuilder(type.bufferSize()));
        return out;
    }

    /* A builder per type, in draw order. */
    private static final SequencedMap<RenderType, ByteBufferBuilder> WORLD_KEPT = kept();
    private static final SequencedMap<RenderType, ByteBufferBuilder> HAND_KEPT = kept();
    /* Builders for other types, returned after each draw and reused by {@link #after}. */
    private static final List<ByteBufferBuilder> SPARE = new ArrayList<>();

    /**
     * Types in WORLD_KEPT get their own builder. Any other type shares the small fallback builder.
     */
    private static final MultiBufferSource.BufferSource WORLD = MultiBufferSource.immediateWithBuffers(WORLD_KEPT, new ByteBufferBuilder(256));

    private static final MultiBufferSource.BufferSource HAND = MultiBufferSource.immediateWithBuffers(HAND_KEPT, new ByteBufferBuilder(256));

    /** The matrices in place when the hand pass began. */
    private static final Matrix4f HAND_VIEW = new Matrix4f();
    private static final Matrix4f HAND_PROJECTION = new Matrix4f();

    private static final float[] FOG_COLOR = new float[4];
    /* The fog in place when {@link #draw} began, restored afterwards. */
    private static final float[] SAVED_FOG_COLOR = new float[4];
    private static float fogStart, fogEnd, savedFogStart, savedFogEnd;
    private static FogShape fogShape = FogShape.SPHERE;
    private static FogShape savedFogShape = FogShape.SPHERE;

    private static boolean inHand, handDrawn;

    private PackLight() {}

    /** Whether a shader pack is in use, so held-back geometry waits for {@link #draw}. */
    public static boolean waits() {
        return IrisCompat.shaderPackInUse();
    }

    public static VertexConsumer buffer(MultiBufferSource buffers, RenderType type) {
        // Geometry is held back only with a shader pack, outside a part being drawn, and only for
        // the types in TYPES. Everything else goes straight to buffers.
        if (IrisCompat.shaderPackInUse() && !HologramRenderer.drawingPart() && TYPES.contains(type)) {
            /* Nothing of these types goes into the shadow pass. */
            if (IrisCompat.renderingShadows()) return DiscardingConsumer.INSTANCE;
            if (inHand) return HAND.getBuffer(type);
            // Outside the hand and world passes, the type is drawn at once as usual.
            return RingRenderer.inWorldPass() ? WORLD.getBuffer(type) : buffers.getBuffer(type);
        }
        return buffers.getBuffer(type);
    }

    /** Whether geometry drawn now is held back for {@link #draw}. */
    public static boolean keeps() {
        var pack = IrisCompat.shaderPackInUse();
        return PackPasses.keeps(pack, IrisCompat.renderingShadows(), HologramRenderer.drawingPart(), inHand, RingRenderer.inWorldPass());
    }

    /**
     * A buffer for {@code type} in the current held-back batch, giving the type its own builder
     * first if it has none.
     */
    public static VertexConsumer after(RenderType type) {
        (inHand ? HAND_KEPT : WORLD_KEPT).computeIfAbsent(type, kept -> SPARE.isEmpty()
            ? new ByteBufferBuilder(kept.bufferSize())
            : SPARE.removeLast());
        // The builder added above stays in the map until draw moves it to SPARE through giveBack,
        // so types outside TYPES hold a builder for one batch only.
        return (inHand ? HAND : WORLD).getBuffer(type);
    }

    public static boolean isPackHand() {
        return IrisCompat.shaderPackInUse() && RingRenderer.inWorldPass();
    }

    public static void beginHand() {
        // The matrices are copied now because the hand batch is drawn later in draw, under these
        // matrices rather than the ones in place then.
        HAND_VIEW.set(RenderSystem.getModelViewMatrix());
        HAND_PROJECTION.set(RenderSystem.getProjectionMatrix());
        inHand = true;
        // This stays true until the finally in draw, so draw knows a hand batch may be waiting.
        handDrawn = true;
    }

    public static void endHand() {
        inHand = false;
    }

    /** Remembers the current fog, to draw the world batch with it later. */
    public static void capture() {
        fogStart = RenderSystem.getShaderFogStart();
        fogEnd = RenderSystem.getShaderFogEnd();
        // The fog colour is copied value by value, so FOG_COLOR keeps this call's fog whatever
        // happens to the returned array afterwards.
        FOG_COLOR[0] = RenderSystem.getShaderFogColor()[0];
        FOG_COLOR[1] = RenderSystem.getShaderFogColor()[1];
        FOG_COLOR[2] = RenderSystem.getShaderFogColor()[2];
        FOG_COLOR[3] = RenderSystem.getShaderFogColor()[3];
        fogShape = RenderSystem.getShaderFogShape();
    }

    /**
     * Draws the held-back world batch, then {@code light}, then the hand batch if a hand was drawn,
     * restoring matrices and fog afterwards.
     */
    public static void draw(RenderLevelStageEvent event, Light light) {
        var mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        var modelView = event.getModelViewMatrix();
        var projection = event.getProjectionMatrix();
        mc.getMainRenderTarget().bindWrite(true);

        /* Switch to the event's matrices and the captured fog, saving the current fog. */
        var modelViewStack = RenderSystem.getModelViewStack();
        // The push pairs with popMatrix in finally, and backupProjectionMatrix pairs with
        // restoreProjectionMatrix, so both are put back.
        modelViewStack.pushMatrix();
        modelViewStack.set(modelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        // The current fog is saved before fog() replaces it, so the hand batch and the final
        // restore both get the fog from before draw.
        savedFogStart = RenderSystem.getShaderFogStart();
        savedFogEnd = RenderSystem.getShaderFogEnd();
        SAVED_FOG_COLOR[0] = RenderSystem.getShaderFogColor()[0];
        SAVED_FOG_COLOR[1] = RenderSystem.getShaderFogColor()[1];
        SAVED_FOG_COLOR[2] = RenderSystem.getShaderFogColor()[2];
        SAVED_FOG_COLOR[3] = RenderSystem.getShaderFogColor()[3];
        savedFogShape = RenderSystem.getShaderFogShape();
        fog(fogStart, fogEnd, FOG_COLOR, fogShape);

        try {
            // The batch ends before giveBack, so every builder has drawn its geometry before
            // builders of types outside TYPES move to SPARE.
            WORLD.endBatch();
            PackPasses.giveBack(WORLD_KEPT, TYPES, SPARE);
            // The light is drawn between the two batches, with the event's matrices.
            light.draw(event.getCamera(), partialTick, modelView, projection);

            if (handDrawn) {
                /* The hand batch uses the saved fog and the matrices from the hand pass. */
                fog(savedFogStart, savedFogEnd, SAVED_FOG_COLOR, savedFogShape);
                modelViewStack.set(HAND_VIEW);
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(HAND_PROJECTION, VertexSorting.DISTANCE_TO_ORIGIN);
                HAND.endBatch();
                PackPasses.giveBack(HAND_KEPT, TYPES, SPARE);
            }
        } finally {
            // handDrawn is reset here so a later draw never redraws this frame's hand batch, even
            // after an exception.
            handDrawn = false;
            /* Restore fog and matrices even if drawing threw. */
            fog(savedFogStart, savedFogEnd, SAVED_FOG_COLOR, savedFogShape);
            RenderSystem.restoreProjectionMatrix();
            // The stack is popped after the projection is restored, and applyModelViewMatrix then
            // applies the popped model-view.
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void fog(float start, float end, float[] color, FogShape shape) {
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogColor(color[0], color[1], color[2], color[3]);
        RenderSystem.setShaderFogShape(shape);
    }

    /** Draws extra light between the world batch and the hand batch. */
    @FunctionalInterface
    public interface Light {
        void draw(Camera camera, float partialTick, Matrix4f modelView, Matrix4f projection);
    }
}
