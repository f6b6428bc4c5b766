/*
 * Draws construct and patch holograms once per frame, and routes a part's own rendering into
 * hologram buffers. render gathers the live constructs into the shared static lists, marks those
 * that change this frame to be drawn from piece meshes instead of their chunk sections, and
 * collects the shown patches. It then prepares meshes and draws either through the shader pack's
 * programs (drawBlocksForShaderPack) or through the hologram shaders (drawBlocks), and ends by
 * flushing BUFFERS. renderEdges reuses the lists from the most recent render, so it must follow
 * it. filter and the drawingBlocks flag keep constructs out of any other iteration of sub-levels
 * while letting this class's own passes see them.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.construct.ConstructWaver;
import io.github.priteto.createlanterns.client.grip.RideVisuals;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Waver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Draws construct and patch holograms, with a separate path for when a shader pack is in use. */
public final class HologramRenderer {
    /**
     * Immediate buffer source backed by a 256 KiB byte buffer, used by the non-pack part path;
     * render calls endBatch on it at the end of every call, which draws whatever parts wrote into
     * it.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));
    /** Opacity under a shader pack, out of 255, for a finished and for a designing construct. */
    private static final int SHADER_PACK_ALPHA = 70;
    private static final int SHADER_PACK_DESIGN_ALPHA = 50;
    /** Colour scale under a shader pack, applied to each 0-255 channel. */
    private static final float SHADER_PACK_BRIGHTNESS = 1.8f;
    /** Bounds of the opacity under a shader pack. */
    private static final float PACK_MIN_ALPHA = 0.15f;
    /**
     * The clamp keeps pack opacity within 0.15–0.50; the base 70/255 ≈ 0.275 already sits inside
     * before look and pulse scale it.
     */
    private static final float PACK_MAX_ALPHA = 0.50f;
    /** Set while holograms draw their own blocks, so {@link #filter} leaves constructs in. */
    private static boolean drawingBlocks;
    /** Set while a part is drawn through {@link #renderPart} or {@link #drawPart}. */
    private static boolean drawingPart;
    /**
     * Filled by render and read by renderEdges until the next render clears it; drawBlocks
     * iterates it in this order.
     */
    private static final List<ClientSubLevel> CONSTRUCTS = new ArrayList<>();
    /**
     * The subset of CONSTRUCTS drawn from piece meshes this frame rather than from their chunk
     * sections.
     */
    private static final Set<ClientSubLevel> CHANGING = new HashSet<>();
    /**
     * Sub-levels whose patches HologramPatches reported as shown during the last render.
     */
    private static final List<ClientSubLevel> PATCHED = new ArrayList<>();
    /**
     * Depth pass first: it writes the hologram's nearest depth, so the colour pass, with LEQUAL
     * testing and depth writes off, colours each pixel only from that nearest surface instead of
     * stacking overlapping faces.
     */
    private static final boolean[] DEPTH_THEN_COLOUR = {true, false};
    /**
     * The overlay draw has only a colour pass; it tests against depth already in the buffer.
     */
    private static final boolean[] COLOUR_ONLY = {false};

    private HologramRenderer() {
    }

    /**
     * Returns the input itself while this class draws blocks or when no construct exists;
     * otherwise a new list in the same order with every construct removed, so anything iterating
     * the result skips them.
     */
    public static Iterable<ClientSubLevel> filter(final Iterable<ClientSubLevel> subLevels) {
        if (drawingBlocks || !ClientConstructs.any()) {
            return subLevels;
        }
        final List<ClientSubLevel> others = new ArrayList<>();
        for (final ClientSubLevel subLevel : subLevels) {
            if (!ClientConstructs.isConstruct(subLevel)) {
                others.add(subLevel);
            }
        }
        return others;
    }

    /**
     * True only while a drawPart runnable is running, including nested ones.
     */
    public static boolean drawingPart() {
        return drawingPart;
    }

    /**
     * Draws a hologram's part through {@code render}, as a hologram: with the shader pack's source when
     * a pack is in use, otherwise with the hologram render types.
     */
    public static void renderPart(
            final ConstructsPayload.Entry construct,
            final float flash,
            final double time,
            final MultiBufferSource original,
            final Consumer<MultiBufferSource> render) {
        // The waver is sampled once here so either source is built from the same sample; whether a
        // shader pack is in use is checked only when the runnable runs.
        final Waver.Sample waver = ConstructWaver.sample(construct, time);
        drawPart(() -> render.accept(IrisCompat.shaderPackInUse()
                ? shaderPackSource(construct, flash, time, waver, original)
                : source(construct, flash, waver)));
    }

    /** Runs {@code draw} with {@link #drawingPart()} set, restoring the previous value afterwards. */
    public static void drawPart(final Runnable draw) {
        // Saving the previous value lets a nested drawPart restore true rather than false when it
        // finishes, so the outer call still reports drawing a part.
        final boolean was = drawingPart;
        drawingPart = true;
        try {
            draw.run();
        } finally {
            drawingPart = was;
        }
    }

    /**
     * Takes the hologram render types from BUFFERS, which render flushes.
     */
    private static MultiBufferSource source(
            final ConstructsPayload.Entry construct, final float flash, final Waver.Sample waver) {
        return source(construct, flash, waver, BUFFERS);
    }

    /**
     * @param into the buffers the hologram render types are taken from
     */
    private static MultiBufferSource source(
            final ConstructsPayload.Entry construct,
            final float flash,
            final Waver.Sample waver,
            final MultiBufferSource into) {
        // The returned source swaps each render type the part asks for with a hologram render type
        // for the same texture, so the part's own vertex calls land in hologram buffers.
        return type -> {
            // The texture is only looked up for quad types that are not glint; lines, glint and
            // any type whose texture lookup gives null all get a consumer that drops its vertices.
            final ResourceLocation texture = type.mode() == VertexFormat.Mode.QUADS
                            && !RenderTypeTextures.glint(type)
                    ? RenderTypeTextures.of(type)
                    : null;
            if (texture == null) {
                return DiscardingConsumer.INSTANCE;
            }
            // The hologram type is keyed by texture, band, colour, design state, flash and
            // brightness, so each combination draws as its own buffer within into.
            VertexConsumer consumer = into.getBuffer(GLRenderTypes.hologram(
                    texture,
                    construct.band(),
                    construct.color(),
                    construct.designing(),
                    flash,
                    waver.brightness()));
            // Wrapped only for types StressConsumer.writesStress accepts; this path passes false
            // where the pack path passes true.
            if (StressConsumer.writesStress(type)) {
                consumer = new StressConsumer(consumer, false);
            }
            // The fading wrapper is skipped at full alpha, so a steady hologram writes straight
            // into the hologram buffer.
            return waver.alpha() < 1f ? new FadingConsumer(consumer, waver.alpha()) : consumer;
        };
    }

    /**
     * The source a part is drawn through while a shader pack is in use: its vertices are tinted to the
     * hologram's colour and drawn as the pack's glow.
     */
    private static MultiBufferSource shaderPackSource(
            final ConstructsPayload.Entry construct,
            final float flash,
            final double time,
            final Waver.Sample waver,
            final MultiBufferSource original) {
        // Colour and opacity are computed once per source, not per vertex, so every buffer the
        // part requests shares one tint.
        final Spectrum.Look look = HardLightLooks.look(construct.band());
        final float pulse = HardLightLooks.pulse(look, HardLightLooks.seconds(), HardLightLooks.calm());
        // The colour is mixed with white at weight 0.7 × flash, so a flash of 1 gives weight 0.7
        // and a flash of 0 leaves the construct colour; the result is then scaled by the waver
        // brightness times the pulse.
        final int rgb = dimmed(
                Spectrum.Palette.mix(construct.color(), 0xFFFFFF, 0.7f * flash), waver.brightness() * pulse);
        // Opacity is packAlpha's clamped value combined with the waver alpha by
        // PackPasses.glowAlpha.
        final int alpha = PackPasses.glowAlpha(packAlpha(construct, look, pulse, time), waver.alpha());
        // The same hologram render types as the non-pack path, but taken from PackLight::after
        // instead of BUFFERS.
        final MultiBufferSource afterThePack = source(construct, flash, waver, PackLight::after);
        return type -> {
            final ResourceLocation texture = type.mode() == VertexFormat.Mode.QUADS
                            && !RenderTypeTextures.glint(type)
                    ? RenderTypeTextures.of(type)
                    : null;
            if (texture == null) {
                return DiscardingConsumer.INSTANCE;
            }
            if (!type.format().contains(VertexFormatElement.NORMAL)) {
                // Formats without normals draw nothing in the shadow pass; otherwise they go both to the
                // late hologram buffers and, tinted, to the pack's glow.
                if (IrisCompat.renderingShadows()) {
                    return DiscardingConsumer.INSTANCE;
                }
                // Each vertex is written to both consumers: untinted into the late hologram
                // buffers, tinted into the pack glow type for this texture.
                return VertexMultiConsumer.create(
                        afterThePack.getBuffer(type),
                        new TintingConsumer(
                                original.getBuffer(GLRenderTypes.packGlow(texture)),
                                rgb, alpha, type.format()));
            }
            // Formats with normals go only to the glow type that keeps depth, tinted, and in the
            // shadow pass as well.
            final VertexConsumer tinted = new TintingConsumer(
                    GLRenderTypes.packGlowWithDepth(original, texture), rgb, alpha, type.format());
            return StressConsumer.writesStress(type) ? new StressConsumer(tinted, true) : tinted;
        };
    }

    /** Scales each channel of {@code rgb} by {@code brightness}, capped at 255. */
    private static int dimmed(final int rgb, final float brightness) {
        // A brightness of exactly 1 returns the input unchanged. Otherwise, for 0x804020 at 1.5:
        // 128→192, 64→96, 32→48, giving 0xC06030; at 3 the red 384 is capped to 255. Bits above
        // the low 24 are dropped.
        if (brightness == 1f) {
            return rgb;
        }
        final int r = Math.min(0xFF, Math.round(((rgb >> 16) & 0xFF) * brightness));
        final int g = Math.min(0xFF, Math.round(((rgb >> 8) & 0xFF) * brightness));
        final int b = Math.min(0xFF, Math.round((rgb & 0xFF) * brightness));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Rotates world up (0, 1, 0) by the conjugate of the sub-level's render orientation, giving
     * world up in the sub-level's own frame; the quaternion is copied first so conjugate does not
     * change the pose's orientation.
     */
    private static Vector3f localUp(final ClientSubLevel subLevel, final float partialTick) {
        final Vector3d up = new Quaterniond(subLevel.renderPose(partialTick).orientation())
                .conjugate()
                .transform(new Vector3d(0, 1, 0));
        return new Vector3f((float) up.x, (float) up.y, (float) up.z);
    }

    private static void useWaver(
            @Nullable final ShaderInstance shader, final Waver.Sample waver, final float tear) {
        if (shader == null) {
            return;
        }
        // Packs brightness, alpha, unsteadiness and tear into the one HoloWaver uniform.
        shader.safeGetUniform("HoloWaver").set(waver.brightness(), waver.alpha(), waver.unsteady(), tear);
    }

    /** Resets the waver and split uniforms of a hologram shader. */
    private static void steady(@Nullable final ShaderInstance shader) {
        // STEADY sample with a tear of -1 and split side 0, the values drawBlocks leaves on its
        // shaders when it finishes.
        useWaver(shader, Waver.Sample.STEADY, -1f);
        useSplit(shader, null, 0f);
    }

    /** Sets the split plane and which side of it to keep; without a plane the side is 0 (whole). */
    private static void useSplit(
            @Nullable final ShaderInstance shader, @Nullable final Vector4f plane, final float side) {
        if (shader == null) {
            return;
        }
        // Without a plane the previous HoloSplit value stays in place; only HoloSplitSide is reset
        // to 0.
        if (plane != null) {
            shader.safeGetUniform("HoloSplit").set(plane.x, plane.y, plane.z, plane.w);
        }
        shader.safeGetUniform("HoloSplitSide").set(plane != null ? side : 0f);
    }

    /**
     * The plane through the middle of the plot's box, facing along its X axis, in camera-relative view
     * space as normal and distance, or null when the plot has no box.
     */
    @Nullable
    static Vector4f split(
            final ClientSubLevel subLevel,
            final Matrix4f view,
            final Vec3 camera,
            final float partialTick) {
        // Both null and the shared EMPTY box (compared by identity) mean there is no box.
        final BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null || box == BoundingBox3i.EMPTY) {
            return null;
        }
        // Max coordinates are inclusive block positions, hence the +1: a box from 0 to 3 covers
        // four blocks and its middle is (0 + 3 + 1) / 2 = 2.0.
        final double middle = (box.minX() + box.maxX() + 1) / 2.0;
        final double y = (box.minY() + box.maxY() + 1) / 2.0;
        final double z = (box.minZ() + box.maxZ() + 1) / 2.0;
        final Pose3dc pose = subLevel.renderPose(partialTick);
        // The pose maps plot coordinates to world space; the point one block further along X gives
        // the plot's X axis after rotation.
        final Vec3 at = pose.transformPosition(new Vec3(middle, y, z));
        final Vec3 past = pose.transformPosition(new Vec3(middle + 1, y, z));
        // The point is made camera-relative before the view matrix is applied, matching the
        // camera-relative space the passes draw in.
        final Vector3f point = view.transformPosition(
                (float) (at.x - camera.x), (float) (at.y - camera.y), (float) (at.z - camera.z), new Vector3f());
        // transformDirection ignores the view matrix's translation, so only the rotated X axis
        // remains, normalised to unit length.
        final Vector3f normal = view.transformDirection(
                (float) (past.x - at.x), (float) (past.y - at.y), (float) (past.z - at.z), new Vector3f())
                .normalize();
        // w is the normal's dot product with the middle point, so points p on the plane satisfy
        // normal · p = w.
        return new Vector4f(normal, normal.dot(point));
    }

    /** Twice the middle X of the plot's box, or 0 when it has none. */
    public static int middleX(final ClientSubLevel subLevel) {
        final BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        // Twice the middle keeps the value an integer: a box from 0 to 3 gives 0 + 3 + 1 = 4,
        // twice the middle 2.0.
        return box == null || box == BoundingBox3i.EMPTY ? 0 : box.minX() + box.maxX() + 1;
    }

    /** Sets the hologram's tint and design uniforms on a shader about to draw blocks or pieces. */
    public static void useColor(
            @Nullable final ShaderInstance shader, final int rgb, final boolean designing) {
        // A boolean design state maps to progress 1 or 0.
        useColor(shader, rgb, designing ? 1f : 0f);
    }

    /** Sets the hologram's tint and, as a progress value, how far it is being designed. */
    public static void useColor(
            @Nullable final ShaderInstance shader, final int rgb, final float designing) {
        if (shader == null) {
            return;
        }
        // Channels go from 0–255 to 0–1, so 0xFF8000 becomes (1.0, 0.502, 0.0).
        shader.safeGetUniform("HoloColor").set(
                ((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f);
        shader.safeGetUniform("HoloDesigning").set(designing);
    }

    /**
     * Per-frame entry point: gathers, prepares and draws, and always ends by flushing BUFFERS.
     */
    public static void render(final RenderLevelStageEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        final ShaderInstance shader = GLShaders.hologramBlock();
        final List<ClientSubLevel> constructs = CONSTRUCTS;
        final Set<ClientSubLevel> changing = CHANGING;
        final List<ClientSubLevel> patched = PATCHED;
        // The lists are cleared on every call, even when nothing is drawn, so renderEdges finds
        // them empty and returns for a frame without holograms.
        constructs.clear();
        changing.clear();
        patched.clear();
        // Nothing is gathered without a level, a hologram block shader, and at least one
        // construct, patch or lingering patch.
        if (level != null
                && shader != null
                && (ClientConstructs.any() || ClientPatches.any() || HologramPatches.lingers())) {
            final ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            // Game ticks plus the partial tick, e.g. tick 1000 with partial 0.25 gives 1000.25;
            // the waver, light and piece checks all sample this time.
            final double time = (double) level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            final boolean shaderPack = IrisCompat.shaderPackInUse();
            final boolean shadows = IrisCompat.renderingShadows();
            // Per-frame preparation below runs only when PackPasses.makes allows it for this pack
            // and shadow state; drawing still happens either way.
            final boolean makes = PackPasses.makes(shaderPack, shadows);
            if (container != null) {
                for (final ClientSubLevel subLevel : container.getAllSubLevels()) {
                    // Removed sub-levels are skipped; sub-levels with no construct entry are not
                    // constructs.
                    final var construct = subLevel.isRemoved() ? null : ClientConstructs.entry(subLevel);
                    if (construct == null) {
                        continue;
                    }
                    constructs.add(subLevel);
                    // Constructs that change this frame are drawn as pieces rather than from their chunks.
                    if (construct.light().changing(time)
                            || ConstructWaver.isInPieces(construct, subLevel, time)
                            || HologramPieces.flaring(level, subLevel, time)
                            || HologramPieces.splits(construct, subLevel, shaderPack)) {
                        changing.add(subLevel);
                    }
                }
            }
            patched.addAll(HologramPatches.shown(level));
            if (makes) {
                HardLightLooks.beginFrame();
            }
            // Changing constructs get piece meshes from HologramPieces.prepare; all others get
            // their outlines built from chunks, so each construct is prepared one way only.
            if (makes && !constructs.isEmpty()) {
                HologramPieces.prepare(level, changing, time, shaderPack);
                for (final ClientSubLevel subLevel : constructs) {
                    if (!changing.contains(subLevel)) {
                        HologramOutlines.buildFromChunks(level, subLevel, ClientConstructs.entry(subLevel));
                    }
                }
            }
            if (makes && !patched.isEmpty()) {
                HologramPatches.prepare(level, patched, time, shaderPack);
            }
            // The shader pack path and the hologram-shader path are exclusive; drawBlocks here is
            // the full depth-then-colour draw, not the overlay.
            if (!constructs.isEmpty() || !patched.isEmpty()) {
                if (shaderPack) {
                    drawBlocksForShaderPack(
                            mc, event, constructs, changing, patched, shadows);
                } else {
                    drawBlocks(
                            mc,
                            event.getCamera().getPosition(),
                            event.getModelViewMatrix(),
                            event.getProjectionMatrix(),
                            event.getPartialTick().getGameTimeDeltaPartialTick(false),
                            shader,
                            constructs,
                            changing,
                            patched,
                            false);
                }
            }
        }
        // Runs even when nothing was gathered, flushing whatever parts wrote into BUFFERS.
        BUFFERS.endBatch();
    }

    /** Draws the holograms gathered by the last {@link #render} again, as a colour-only overlay. */
    public static void renderEdges(final Camera camera, final float partialTick, final Matrix4f modelView, final Matrix4f projection) {
        final Minecraft mc = Minecraft.getInstance();
        final ShaderInstance shader = GLShaders.hologramBlock();
        // Depends on the lists from the last render call; nothing is drawn without holograms, a
        // block shader or a level.
        if ((CONSTRUCTS.isEmpty() && PATCHED.isEmpty()) || shader == null || mc.level == null) {
            return;
        }
        // The same drawBlocks path as render's non-pack draw, with overlay set so only the colour
        // pass runs against existing depth.
        drawBlocks(mc, camera.getPosition(), modelView, projection, partialTick, shader, CONSTRUCTS, CHANGING, PATCHED, true);
    }

    /**
     * Draws the holograms through the shader pack's programs: a depth pass, then a colour pass blended
     * by a constant alpha, with the hologram colour set as the shader colour.
     */
    private static void drawBlocksForShaderPack(
            final Minecraft mc,
            final RenderLevelStageEvent event,
            final List<ClientSubLevel> constructs,
            final Set<ClientSubLevel> changing,
            final List<ClientSubLevel> patched,
            final boolean shadows) {
        final Vec3 camera = event.getCamera().getPosition();
        final Matrix4f modelView = event.getModelViewMatrix();
        final Matrix4f projection = event.getProjectionMatrix();
        final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final double time = (double) mc.level.getGameTime() + partialTick;
        // Chunk-drawn constructs go through the sub-level dispatcher with the pack's current
        // shader instead of the hologram shader.
        final SubLevelRenderDispatcher dispatcher = SubLevelRenderDispatcher.get();
        final RenderType translucent = RenderType.translucent();
        final List<RenderType> layers = RenderType.chunkBufferLayers();

        // When glows is set, the beacon beam shader replaces the translucent program for every
        // draw below.
        final boolean glows = PackPasses.glows(shadows);
        // Gates the per-frame drawn notes, with the pack assumed in use.
        final boolean notes = PackPasses.makes(true, shadows);
        drawingBlocks = true;
        try {
            // Order is depth pass, then colour pass; inside each, every chunk layer, and inside
            // each layer first every construct and then every patch.
            for (final boolean depth : DEPTH_THEN_COLOUR) {
                for (int i = 0; i < layers.size(); i++) {
                    for (final ClientSubLevel subLevel : constructs) {
                        final var construct = ClientConstructs.entry(subLevel);
                        if (construct == null) {
                            continue;
                        }
                        final boolean pieces = changing.contains(subLevel);
                        final Waver.Sample waver = ConstructWaver.sample(construct, time);
                        // Noted once per frame, on the colour pass of the first layer.
                        if (!depth && i == 0 && notes) {
                            ConstructWaver.drawn(construct.id(), waver, pieces);
                        }

                        // Only piece-drawn constructs that split get two passes, each drawing its
                        // own piece mesh; chunk-drawn constructs draw once with the first colour.
                        final int passes = pieces && HologramPieces.splits(construct, subLevel, true) ? 2 : 1;
                        for (int pass = 0; pass < passes; pass++) {
                            // A piece-drawn construct with no mesh for this pass and layer is
                            // skipped for it.
                            final VertexBuffer mesh = pieces ? HologramPieces.buffer(subLevel, pass, i) : null;
                            if ((pieces) && mesh == null) {
                                continue;
                            }

                            // The translucent state is set before reading RenderSystem.getShader
                            // so the shader comes from that state, or from the beacon beam
                            // override.
                            translucent.setupRenderState();
                            if (glows) {
                                RenderSystem.setShader(GameRenderer::getRendertypeBeaconBeamShader);
                            }
                            final ShaderInstance shader = RenderSystem.getShader();
                            // Without a shader the translucent state is cleared before moving on
                            // so it does not leak into the next draw.
                            if (shader == null) {
                                translucent.clearRenderState();
                                continue;
                            }
                            final int rgb = pass == 0 ? construct.color() : construct.color2();
                            final Matrix4f view = ConstructWaver.withTremble(modelView, waver);

                            final Spectrum.Look look = HardLightLooks.look(pass == 0 ? construct.band() : construct.second());
                            // Ride surge raises the pulse by up to 30% per unit of surge: a surge
                            // of 1 multiplies it by 1.3.
                            final float pulse = HardLightLooks.pulse(look, HardLightLooks.seconds(), HardLightLooks.calm())
                                    * (1f + 0.3f * RideVisuals.surge(construct.id(), partialTick));
                            // Clamped pack opacity scaled by the waver alpha; this value becomes
                            // the blend constant in the colour pass.
                            final float alpha = packAlpha(construct, look, pulse, time) * waver.alpha();
                            // Channels are scaled past their 0–1 range: channel 200 with
                            // brightness and pulse 1 gives 200 × 1.8 / 255 ≈ 1.41.
                            final float bright = SHADER_PACK_BRIGHTNESS / 255f * waver.brightness() * pulse;
                            if (!depth && i == 0 && pass == 0 && notes) {
                                HardLightLooks.drawn(construct.id(), look.pattern(), 0f, alpha);
                            }

                            // Shader colour alpha stays 1 because opacity comes from the blend
                            // constant, not from the fragment.
                            RenderSystem.setShaderColor(
                                    ((rgb >> 16) & 0xFF) * bright,
                                    ((rgb >> 8) & 0xFF) * bright,
                                    (rgb & 0xFF) * bright,
                                    1f);
                            // Piece meshes take their placement from HologramPieces.modelView;
                            // chunk sections take the trembled view and are placed by the
                            // dispatcher.
                            shader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                                    pieces ? HologramPieces.modelView(view, subLevel, camera) : view,
                                    projection, mc.getWindow());
                            // The chunk offset is zeroed for piece meshes so their placement comes
                            // only from the model-view matrix set above.
                            if (pieces && shader.CHUNK_OFFSET != null) {
                                shader.CHUNK_OFFSET.set(0f, 0f, 0f);
                            }
                            // The depth pass writes only depth, the colour pass only colour.
                            RenderSystem.colorMask(!depth, !depth, !depth, !depth);
                            RenderSystem.depthMask(depth);
                            shader.apply();
                            // The blend switch happens after shader.apply and only in the colour
                            // pass, so the depth pass keeps the translucent blend.
                            final int[] packBlend = depth ? null : blendByConstant(alpha);

                            if (pieces) {
                                mesh.bind();
                                mesh.draw();
                                VertexBuffer.unbind();
                            } else {
                                dispatcher.renderSectionLayer(
                                        List.of(subLevel), layers.get(i), shader, camera.x, camera.y, camera.z, view, projection, partialTick);
                            }
                            if (packBlend != null) {
                                // Puts back the blend function blendByConstant replaced.
                                GL14.glBlendFuncSeparate(packBlend[0], packBlend[1], packBlend[2], packBlend[3]);
                            }
                            // Shader and translucent state are cleared after every draw, so each
                            // construct and pass sets them up from scratch.
                            shader.clear();
                            translucent.clearRenderState();
                        }
                    }

                    // Patches follow the constructs in the same layer and pass, drawing the still
                    // and moving meshes with the same uniforms.
                    for (final ClientSubLevel subLevel : patched) {
                        final var patches = HologramPatches.entry(subLevel.getUniqueId());
                        if (patches == null) {
                            continue;
                        }
                        final Waver.Sample waver = ConstructWaver.sample(patches, time);
                        // Each pass draws its own meshes for that light.
                        final int passes = patches.twoLights() ? 2 : 1;
                        for (int pass = 0; pass < passes; pass++) {
                            final VertexBuffer mesh = HologramPatches.buffer(subLevel.getUniqueId(), pass, i, false);
                            final VertexBuffer moving = HologramPatches.buffer(subLevel.getUniqueId(), pass, i, true);
                            if (mesh == null && moving == null) {
                                continue;
                            }

                            translucent.setupRenderState();
                            if (glows) {
                                RenderSystem.setShader(GameRenderer::getRendertypeBeaconBeamShader);
                            }
                            final ShaderInstance shader = RenderSystem.getShader();
                            if (shader == null) {
                                translucent.clearRenderState();
                                continue;
                            }
                            final int rgb = pass == 0 ? patches.color() : patches.color2();
                            final Matrix4f view = ConstructWaver.withTremble(modelView, waver);

                            final Spectrum.Look look = HardLightLooks.look(pass == 0 ? patches.band() : patches.second());
                            final float pulse = HardLightLooks.pulse(look, HardLightLooks.seconds(), HardLightLooks.calm());
                            // lerp(0.5, 1, pulse) is 0.5 + 0.5 × pulse. With opacity 1 and pulse 1
                            // this gives 70/255 ≈ 0.275; with pulse 0 it gives 0.137, clamped up
                            // to 0.15. Patches have no design blend.
                            final float solid = (SHADER_PACK_ALPHA / 255f) * HardLightLooks.opacity(look) * Mth.lerp(0.5f, 1f, pulse);
                            final float alpha = Mth.clamp(solid, PACK_MIN_ALPHA, PACK_MAX_ALPHA) * waver.alpha();
                            final float bright = SHADER_PACK_BRIGHTNESS / 255f * waver.brightness() * pulse;

                            RenderSystem.setShaderColor(
                                    ((rgb >> 16) & 0xFF) * bright,
                                    ((rgb >> 8) & 0xFF) * bright,
                                    (rgb & 0xFF) * bright,
                                    1f);
                            shader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                                    HologramPatches.modelView(view, subLevel, camera),
                                    projection, mc.getWindow());
                            if (shader.CHUNK_OFFSET != null) {
                                shader.CHUNK_OFFSET.set(0f, 0f, 0f);
                            }
                            RenderSystem.colorMask(!depth, !depth, !depth, !depth);
                            RenderSystem.depthMask(depth);
                            shader.apply();
                            final int[] packBlend = depth ? null : blendByConstant(alpha);

                            draw(mesh);
                            draw(moving);
                            // Unbound once after both meshes, since draw leaves its buffer bound.
                            VertexBuffer.unbind();
                            if (packBlend != null) {
                                GL14.glBlendFuncSeparate(packBlend[0], packBlend[1], packBlend[2], packBlend[3]);
                            }
                            shader.clear();
                            translucent.clearRenderState();
                        }
                    }
                }
            }
        } finally {
            drawingBlocks = false;
            // Runs even if a draw throws: blend constant back to zero, shader colour white, colour
            // and depth writes re-enabled.
            GL14.glBlendColor(0f, 0f, 0f, 0f);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
        }
    }

    /**
     * How opaque a hologram draws under the shader pack: between the finished and the designing
     * opacity, scaled by its look and pulse, and kept between the floor and the ceiling.
     */
    private static float packAlpha(
            final ConstructsPayload.Entry construct, final Spectrum.Look look, final float pulse, final double time) {
        // The design progress blends 70 toward 50: 0 gives 70, 1 gives 50, 0.5 gives 60 (≈ 0.235),
        // then look opacity and the 0.5–1 pulse factor scale it before the 0.15–0.50 clamp.
        final float solid = Mth.lerp(
                ClientConstructs.designing(construct, time), SHADER_PACK_ALPHA, SHADER_PACK_DESIGN_ALPHA) / 255f
                * HardLightLooks.opacity(look) * Mth.lerp(0.5f, 1f, pulse);
        return Mth.clamp(solid, PACK_MIN_ALPHA, PACK_MAX_ALPHA);
    }

    /**
     * Switches the colour blend to the constant {@code alpha}, keeping the alpha blend factors.
     *
     * @return the blend function it displaced — source RGB, dest RGB, source alpha, dest alpha
     */
    private static int[] blendByConstant(final float alpha) {
        // The current factors are read back from GL so the caller can restore them after the draw.
        final int[] previous = {
            GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
            GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
            GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
            GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        };
        // Only the alpha of the blend colour is used; RGB factors blend source and destination by
        // that constant, whatever the fragment alpha.
        GL14.glBlendColor(0f, 0f, 0f, alpha);
        GL14.glBlendFuncSeparate(
                GL14.GL_CONSTANT_ALPHA, GL14.GL_ONE_MINUS_CONSTANT_ALPHA,
                previous[2], previous[3]);
        return previous;
    }

    /**
     * Hologram-shader path: block shader for chunk sections, piece shader for piece meshes and
     * patches; with overlay set it runs only a colour pass with premultiplied blending.
     */
    private static void drawBlocks(
            final Minecraft mc,
            final Vec3 camera,
            final Matrix4f modelView,
            final Matrix4f projection,
            final float partialTick,
            final ShaderInstance shader,
            final List<ClientSubLevel> constructs,
            final Set<ClientSubLevel> changing,
            final List<ClientSubLevel> patched,
            final boolean overlay) {
        final double time = (double) mc.level.getGameTime() + partialTick;
        final SubLevelRenderDispatcher dispatcher = SubLevelRenderDispatcher.get();
        // May be null; then piece-drawn constructs and all patches are skipped, while chunk-drawn
        // constructs still draw.
        final ShaderInstance pieceShader = GLShaders.hologramPiece();
        final List<RenderType> layers = RenderType.chunkBufferLayers();
        // Both shaders get the overlay flag up front and have it cleared in finally.
        useOverlay(shader, overlay);
        useOverlay(pieceShader, overlay);
        if (overlay) {
            // Pulls the overlay toward the camera so it wins depth ties with what is already drawn.
            RenderSystem.enablePolygonOffset();
            RenderSystem.polygonOffset(-1f, -10f);
        }
        drawingBlocks = true;
        try {
            // The overlay has no depth pass: depth writes stay off and it tests against the depth
            // already drawn.
            for (final boolean depth : overlay ? COLOUR_ONLY : DEPTH_THEN_COLOUR) {
                for (int i = 0; i < layers.size(); i++) {
                    final RenderType layer = layers.get(i);
                    // Layer state is set first, then the block shader gets the untrembled
                    // model-view; each construct's trembled view reaches the dispatcher per draw.
                    layer.setupRenderState();
                    shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, mc.getWindow());

                    // LEQUAL lets colour pass fragments at exactly the depth written by the depth
                    // pass through.
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthFunc(GL11.GL_LEQUAL);
                    RenderSystem.enableCull();
                    if (depth) {
                        // Depth pass: depth only, no colour and no blending.
                        RenderSystem.colorMask(false, false, false, false);
                        RenderSystem.depthMask(true);
                        RenderSystem.disableBlend();
                    } else {
                        RenderSystem.colorMask(true, true, true, true);
                        RenderSystem.depthMask(false);
                        RenderSystem.enableBlend();
                        if (overlay) {
                            // Overlay colour is added as premultiplied (ONE, ONE_MINUS_SRC_ALPHA)
                            // while the ZERO, ONE alpha factors leave destination alpha untouched.
                            RenderSystem.blendFuncSeparate(
                                    GlStateManager.SourceFactor.ONE,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                    GlStateManager.SourceFactor.ZERO,
                                    GlStateManager.DestFactor.ONE);
                        } else {
                            RenderSystem.defaultBlendFunc();
                        }
                    }

                    for (final ClientSubLevel subLevel : constructs) {
                        final var construct = ClientConstructs.entry(subLevel);
                        if (construct == null) {
                            continue;
                        }
                        final Waver.Sample waver = ConstructWaver.sample(construct, time);
                        final Matrix4f view = ConstructWaver.withTremble(modelView, waver);
                        // The tear goes into the HoloWaver uniform on either shader.
                        final float tear = ConstructWaver.tear(construct, waver);
                        final boolean pieces = changing.contains(subLevel);
                        // Noted once per frame, on the colour pass of the first layer, never for the overlay.
                        if (!depth && i == 0 && !overlay) {
                            ConstructWaver.drawn(construct.id(), waver, pieces);
                        }
                        // Design progress as a float, used for colour, looks and strength.
                        final float designing = ClientConstructs.designing(construct, time);
                        final Vector3f up = localUp(subLevel, partialTick);
                        // This path notes look strength and leaves alpha 0, where the pack path
                        // notes alpha and leaves strength 0.
                        if (!depth && i == 0 && !overlay) {
                            final Spectrum.Look look = HardLightLooks.look(construct.band());
                            HardLightLooks.drawn(construct.id(), look.pattern(),
                                    HardLightLooks.strength(look, designing), 0f);
                        }
                        // Two lights are drawn as two halves, but only in the colour pass.
                        final Vector4f split = !depth && construct.twoLights()
                                ? split(subLevel, view, camera, partialTick) : null;
                        final int passes = split != null ? 2 : 1;
                        for (int pass = 0; pass < passes; pass++) {
                            final int color = pass == 0 ? construct.color() : construct.color2();
                            final Spectrum band = pass == 0 ? construct.band() : construct.second();
                            // The only difference between the two draws: which side of the split plane
                            // the shader keeps.
                            final float side = split == null ? 0f : pass == 0 ? -1f : 1f;
                            // Both split halves draw the same mesh (pass 0 buffer, or the overlay
                            // mesh); only the kept side differs.
                            if (pieces) {
                                final VertexBuffer mesh = overlay
                                        ? HologramPieces.overlay(subLevel, i)
                                        : HologramPieces.buffer(subLevel, 0, i);
                                // With no mesh or piece shader, break ends both passes for this
                                // construct in this layer.
                                if (mesh == null || pieceShader == null) {
                                    break;
                                }
                                pieceShader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                                        HologramPieces.modelView(view, subLevel, camera), projection, mc.getWindow());
                                if (pieceShader.CHUNK_OFFSET != null) {
                                    pieceShader.CHUNK_OFFSET.set(0f, 0f, 0f);
                                }
                                useColor(pieceShader, color, designing);
                                useWaver(pieceShader, waver, tear);
                                useSplit(pieceShader, split, side);
                                // The depth flag lets the look behave differently in the depth
                                // pass; surge is passed as for the pack path.
                                HardLightLooks.apply(pieceShader, band, designing, up, depth, true,
                                        RideVisuals.surge(construct.id(), partialTick));
                                HologramOutlines.usePieces(pieceShader, subLevel, construct);
                                pieceShader.apply();
                                mesh.bind();
                                mesh.draw();
                            } else {
                                useColor(shader, color, designing);
                                useWaver(shader, waver, tear);
                                useSplit(shader, split, side);
                                HardLightLooks.apply(shader, band, designing, up, depth, true,
                                        RideVisuals.surge(construct.id(), partialTick));
                                // Chunk-drawn outlines need the view and camera; piece-drawn ones
                                // take only the sub-level and construct.
                                HologramOutlines.use(shader, subLevel, construct, view, camera);
                                shader.apply();
                                // Draws this one sub-level's sections for this layer with uniforms
                                // just applied.
                                dispatcher.renderSectionLayer(List.of(subLevel), layer, shader,
                                        camera.x, camera.y, camera.z, view, projection, partialTick);
                            }
                        }
                    }

                    // Patches need the piece shader; they draw after constructs in the same layer
                    // and pass.
                    if (pieceShader != null) {
                        drawPatches(mc, camera, modelView, projection, partialTick, time, pieceShader, patched,
                                i, depth, overlay);
                    }

                    // Unbinds whatever piece or patch buffer is still bound before the layer's
                    // state is cleared.
                    VertexBuffer.unbind();
                    shader.clear();
                    layer.clearRenderState();
                }
            }
        } finally {
            // Resets the waver, split and overlay uniforms on both shaders so their next use
            // starts steady, whole and without overlay, then restores masks and blending.
            drawingBlocks = false;
            steady(shader);
            steady(pieceShader);
            useOverlay(shader, false);
            useOverlay(pieceShader, false);
            if (overlay) {
                RenderSystem.polygonOffset(0f, 0f);
                RenderSystem.disablePolygonOffset();
            }
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /** Draws the still and the moving patch meshes of one layer with the piece shader. */
    private static void drawPatches(
            final Minecraft mc,
            final Vec3 camera,
            final Matrix4f modelView,
            final Matrix4f projection,
            final float partialTick,
            final double time,
            final ShaderInstance shader,
            final List<ClientSubLevel> patched,
            final int layer,
            final boolean depth,
            final boolean overlay) {
        for (final ClientSubLevel subLevel : patched) {
            final var patches = HologramPatches.entry(subLevel.getUniqueId());
            // The overlay draw uses the patch overlay meshes; otherwise pass 0 buffers serve both
            // split halves. A missing entry gives two nulls, so patches is non-null past the check
            // below.
            final VertexBuffer mesh = patches == null ? null
                    : overlay ? HologramPatches.overlay(subLevel.getUniqueId(), layer, false)
                            : HologramPatches.buffer(subLevel.getUniqueId(), 0, layer, false);
            final VertexBuffer moving = patches == null ? null
                    : overlay ? HologramPatches.overlay(subLevel.getUniqueId(), layer, true)
                            : HologramPatches.buffer(subLevel.getUniqueId(), 0, layer, true);
            if (mesh == null && moving == null) {
                continue;
            }
            final Waver.Sample waver = ConstructWaver.sample(patches, time);
            final Matrix4f view = ConstructWaver.withTremble(modelView, waver);
            final float tear = ConstructWaver.tear(patches, waver);
            final Vector3f up = localUp(subLevel, partialTick);
            final Vector4f split = !depth && patches.twoLights()
                    ? split(subLevel, view, camera, partialTick) : null;
            final int passes = split != null ? 2 : 1;
            for (int pass = 0; pass < passes; pass++) {
                // Uniforms are set per pass, since only the kept side of the split differs between
                // passes.
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                        HologramPatches.modelView(view, subLevel, camera), projection, mc.getWindow());
                if (shader.CHUNK_OFFSET != null) {
                    shader.CHUNK_OFFSET.set(0f, 0f, 0f);
                }
                // Patches always draw with design progress 0.
                useColor(shader, pass == 0 ? patches.color() : patches.color2(), 0f);
                useWaver(shader, waver, tear);
                useSplit(shader, split, split == null ? 0f : pass == 0 ? -1f : 1f);
                HardLightLooks.apply(shader, pass == 0 ? patches.band() : patches.second(), 0f, up, depth, true);
                HologramOutlines.usePieces(shader, subLevel, patches);
                shader.apply();
                // Still and moving meshes share the uniforms; the last buffer stays bound until
                // drawBlocks unbinds after the layer.
                draw(mesh);
                draw(moving);
            }
        }
    }

    /**
     * Skips null meshes and leaves the buffer bound; callers unbind once after drawing.
     */
    private static void draw(@Nullable final VertexBuffer mesh) {
        if (mesh == null) {
            return;
        }
        mesh.bind();
        mesh.draw();
    }

    /** Turns the overlay uniform of a hologram shader on or off. */
    private static void useOverlay(@Nullable final ShaderInstance shader, final boolean overlay) {
        // A missing shader is skipped, as with the other uniform setters.
        if (shader != null) {
            shader.safeGetUniform("HoloOverlay").set(overlay ? 1f : 0f);
        }
    }
}
