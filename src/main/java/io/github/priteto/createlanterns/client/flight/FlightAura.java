/*
 * Draws a coloured glow around flying players, entities held by the grip and wrapped sub-level
 * bodies. render gathers the sources into one Glow per palette and sizes a blur from the projected
 * reach at each group's nearest source. For each group it clears scissored regions of three
 * offscreen targets and draws the bodies into the mask. It then blurs the mask horizontally and
 * vertically at half resolution and composites the result over the main target. A flying player
 * qualifies only if recordDrawn saw it outside the mask pass since the last nextFrame, so those
 * calls must come before render in each frame.
 */
package io.github.priteto.createlanterns.client.flight;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.grip.GripVisuals;
import io.github.priteto.createlanterns.client.grip.HeldPoses;
import io.github.priteto.createlanterns.client.render.DiscardingConsumer;
import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.GLShaders;
import io.github.priteto.createlanterns.client.render.RenderTypeTextures;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Glow rendering around flying players and wrapped bodies.
 * <p>
 * Bodies are drawn into an offscreen mask target, the mask is blurred in two half-resolution
 * passes, and the result is composited over the main target.
 */
public final class FlightAura {
    /** View-space reach of the glow, used to size the blur. */
    private static final float REACH = 0.3F;

    /** Buffers for the mask render types. */
    private static final MultiBufferSource.BufferSource MASK_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(64 << 10));
    private static final VertexConsumer DISCARD = DiscardingConsumer.INSTANCE;
    /**
     * Mask layers: textured geometry is redirected to the mask render type for its texture;
     * glints, text-like layers and untextured types are discarded.
     */
    private static final MultiBufferSource MASK_SOURCE = type -> {
        // Geometry in this vertex format and glint types get the discarding consumer, so they
        // leave no mark in the mask.
        if (type.format() == DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP || RenderTypeTextures.glint(type))
            return DISCARD;
        // A type whose texture cannot be resolved is dropped. Every other type shares one buffer
        // per texture in MASK_BUFFERS, which drawMask flushes once per group.
        ResourceLocation texture = RenderTypeTextures.of(type);
        return texture == null ? DISCARD : MASK_BUFFERS.getBuffer(GLRenderTypes.auraMask(texture));
    };

    /**
     * Full-resolution target with a depth buffer. Its depth is copied from the main target before
     * any group is drawn, and the sub-level pass tests against that depth without writing to it.
     */
    private static TextureTarget mask;
    /** The two blur targets: one-axis passes at half resolution. */
    private static TextureTarget across;
    /**
     * Holds down(across(mask)), the fully blurred mask that composite samples as BlurSampler.
     */
    private static TextureTarget down;

    /**
     * True only inside the entity drawMask and reset in its finally block.
     */
    private static boolean drawingMask;
    /** Ids of players drawn this frame outside the mask pass. */
    private static final IntSet drawn = new IntOpenHashSet();

    /** Wraps the game time so the seconds value keeps its precision as a float. */
    private static final long SECONDS_WRAP = 86400L * 20L;

    private FlightAura() {
    }

    /** The offscreen mask target, or null before the first aura was rendered. */
    public static RenderTarget maskTarget() {
        return mask;
    }

    /**
     * Lets player rendering tell the mask pass apart from the regular world pass.
     */
    public static boolean drawingMask() {
        return drawingMask;
    }

    /**
     * Clears the set of players drawn this frame, which render uses to filter flying players.
     */
    public static void nextFrame() {
        drawn.clear();
    }

    /**
     * Calls made while drawingMask is set are ignored, so only renders outside the mask pass
     * count.
     */
    public static void recordDrawn(Player player) {
        if (!drawingMask) drawn.add(player.getId());
    }

    /** Sources sharing one palette, drawn with a single blur and composite pass. */
    private static final class Glow {
        /**
         * Key of the group in render's map. Its hot, primary and secondary colours feed the
         * composite.
         */
        final Spectrum.Palette palette;
        /**
         * Entities drawn through the entity renderers, both flying players and wrapped entities.
         */
        final List<Entity> bodies = new ArrayList<>();

        /** Wrapped sub-level bodies. */
        final List<GripVisuals.Wrapped> held = new ArrayList<>();
        /**
         * Largest strength of any source added, used as the composite strength.
         */
        float strength;
        /**
         * Smallest source distance seen. It orders the groups and sizes the blur.
         */
        double nearest = Double.MAX_VALUE;
        /**
         * Point of the nearest source, projected to give the noise origin of the composite.
         */
        Vec3 middle;

        Glow(Spectrum.Palette palette) {
            this.palette = palette;
        }

        /**
         * Strength is kept as a maximum, while the middle moves only on a strictly smaller
         * distance. For example, add(0.4, 5, A) then add(0.8, 3, B) leaves strength 0.8, nearest 3
         * and middle B. A tie keeps the first middle.
         */
        void add(float strength, double distance, Vec3 middle) {
            this.strength = Math.max(this.strength, strength);
            if (distance < nearest) {
                nearest = distance;
                this.middle = middle;
            }
        }

        /** Conservative screen-space bound of every source in this palette group. */
        ScreenArea area(Matrix4f toClip, Vec3 cam, float partialTick, int width, int height) {
            // NONE is empty, so the first join simply returns the first real area.
            ScreenArea area = ScreenArea.NONE;
            for (Entity entity : bodies) {
                // Used as a radius: a 1.8 by 0.6 body gets 1.8 + 0.6 + 1 = 3.4 blocks around its
                // centre.
                double reach = entity.getBbHeight() + entity.getBbWidth() + 1.0;
                Vec3 centre = entity.getPosition(partialTick).add(0.0, entity.getBbHeight() / 2.0, 0.0);
                area = area.join(sphereArea(toClip, cam, centre, reach, width, height));
            }
            for (GripVisuals.Wrapped body : held) {
                // Wrapped sub-levels get their own radius plus one block.
                area = area.join(sphereArea(toClip, cam, body.centre(), body.radius() + 1.0, width, height));
            }
            return area;
        }
    }

    /** Draws the aura of every visible source, farthest palette group first. */
    public static void render(Camera camera, float partialTick, Matrix4f modelView, Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn, and no target is created, while there is no level or while either blur
        // or composite shader is missing.
        if (mc.level == null || GLShaders.auraBlur() == null || GLShaders.auraComposite() == null) return;

        Vec3 cam = camera.getPosition();
        // Insertion order plus the stable sort below keeps groups with equal nearest distance in
        // discovery order.
        Map<Spectrum.Palette, Glow> glows = new LinkedHashMap<>();
        // Entities already grouped, so an entity that is both a flying player and a wrapped entity
        // is drawn once.
        List<Entity> taken = new ArrayList<>();
        for (Player player : mc.level.players()) {
            FlightPose pose = FlightPose.of(player);
            // A player needs a flight pose, must be visible and must have been drawn this frame.
            if (pose == null || player.isInvisible() || !drawn.contains(player.getId())) continue;
            float aura = pose.aura(partialTick);
            // An aura of 0.01 or less counts as off.
            if (aura <= 0.01F) continue;
            // Skip the camera's own body in first person.
            if (player == camera.getEntity() && !camera.isDetached()) continue;
            // Other players' auras can be switched off.
            if (player != mc.player && !GLConfig.CLIENT.settings().otherAuras()) continue;
            // Players group by the light palette of their spectrum.
            Glow glow = glows.computeIfAbsent(RingEffects.spectrum(player).light(), Glow::new);
            glow.bodies.add(player);
            taken.add(player);
            // Distance is measured to a point one block above the feet. The noise middle sits at
            // 1.05 times the player's scale.
            glow.add(aura, cam.distanceTo(player.getPosition(partialTick).add(0.0, 1.0, 0.0)),
                     player.getPosition(partialTick).add(0.0, 1.05F * player.getScale(), 0.0));
        }
        for (GripVisuals.Wrapped body : GripVisuals.wrapped(partialTick)) {
            Glow glow = glows.computeIfAbsent(body.palette(), Glow::new);
            glow.held.add(body);
            // Distance is taken to the near side of the body, and is never below 0.5. A centre 10
            // blocks away with radius 4 gives 10 - 2 = 8.
            glow.add(body.strength(), Math.max(0.5, cam.distanceTo(body.centre()) - body.radius() * 0.5), body.centre());
        }
        // Wrapped entities, unless already taken as a flying player.
        for (GripVisuals.WrappedEntity thing : GripVisuals.wrappedEntities(partialTick)) {
            Entity entity = thing.entity();
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (taken.contains(entity)) continue;
            taken.add(entity);
            Glow glow = glows.computeIfAbsent(thing.palette(), Glow::new);
            glow.bodies.add(entity);
            Vec3 middle = entity.getPosition(partialTick).add(0.0, entity.getBbHeight() / 2.0, 0.0);
            glow.add(thing.strength(), cam.distanceTo(middle), middle);
        }
        // No group means no target work at all this frame.
        if (glows.isEmpty()) return;

        RenderTarget main = mc.getMainRenderTarget();
        prepare(main.width, main.height);
        // Game time in seconds, advancing by fractional ticks between frames.
        float seconds = ((mc.level.getGameTime() % SECONDS_WRAP) + partialTick) / 20.0F;

        List<Glow> order = new ArrayList<>(glows.values());
        // Farthest group first, so nearer glows are composited over farther ones.
        order.sort((a, b) -> Double.compare(b.nearest, a.nearest));
        // Projection times inverse camera rotation maps camera-relative offsets straight to clip
        // space for sphereArea.
        Matrix4f toClip = new Matrix4f(RenderSystem.getProjectionMatrix())
                .rotate(camera.rotation().conjugate(new org.joml.Quaternionf()));

        // Depth is copied once, and the group loop never writes depth to the mask.
        mask.copyDepthFrom(main);
        main.bindWrite(false);
        try {
            for (Glow glow : order) {
                // Projected size of REACH in pixels at the nearest source's distance; the blur grows with it.
                float pixels = (float) (main.height * 0.5 * REACH * RenderSystem.getProjectionMatrix().m11()
                        / Math.max(glow.nearest, 0.5));
                // Continuing the example, 14 / 3.4 gives a sigma of about 4.1. At 5 blocks, 56
                // pixels would give 16.5, which is clamped to 14.
                float sigma = Math.clamp(pixels / 2.0F / 1.7F, 1.2F, 14.0F);
                // Margin around the bodies that the blur can reach. With sigma 4.1 this is 4 *
                // ceil(10.3) + 16 = 60 pixels.
                int spread = 4 * (int) Math.ceil(sigma * 2.5F) + 16;
                ScreenArea bodies = glow.area(toClip, cam, partialTick, main.width, main.height);
                ScreenArea drawnArea = bodies.grow(spread, main.width, main.height);
                // A group whose grown area lies wholly off screen is skipped.
                if (drawnArea.isEmpty()) continue;

                // Clear a wider area than the drawn one so the blur never reads stale pixels.
                ScreenArea cleared = bodies.grow(2 * spread, main.width, main.height);
                // The mask is cleared at full resolution and both blur targets at half.
                clearColour(mask, cleared, 1);
                clearColour(across, cleared, 2);
                clearColour(down, cleared, 2);
                // Scissor is dropped so the mask draws are not clipped to the cleared rectangle.
                RenderSystem.disableScissor();

                main.bindWrite(true);
                drawMask(mc, glow.bodies, cam, partialTick);
                // Entities go first, then sub-levels. The sub-level pass rebinds main when it
                // finishes.
                drawMask(mc, glow.held, cam, partialTick, main, modelView, projection);
                // Both blur passes write only the drawn area, in half-resolution pixels.
                scissor(drawnArea, 2);
                // The horizontal step of 2 / main.width is one texel of the half-width target
                // while reading the full-resolution mask. The vertical step below is one texel of
                // across.
                blur(mask, across, 2.0F / main.width, 0.0F, sigma);
                blur(across, down, 0.0F, 1.0F / across.height, sigma);
                scissor(drawnArea, 1);
                // The composite is scissored to the drawn area at full resolution.
                composite(main, glow.strength, glow.palette, pixels, toScreenPoint(camera, glow.middle), seconds);
                RenderSystem.disableScissor();
            }
        } finally {
            // Even when a group throws, scissor ends up off and main stays bound.
            RenderSystem.disableScissor();
            main.bindWrite(false);
        }
    }

    /** Screen rectangle in pixels; empty when a maximum does not exceed its minimum. */
    private record ScreenArea(int minX, int minY, int maxX, int maxY) {
        /**
         * Zero-sized, and therefore empty.
         */
        static final ScreenArea NONE = new ScreenArea(0, 0, 0, 0);

        static ScreenArea whole(int width, int height) {
            return new ScreenArea(0, 0, width, height);
        }

        boolean isEmpty() {
            return maxX <= minX || maxY <= minY;
        }

        /**
         * Empty areas stay NONE. Grown edges are clamped to the screen, so an area wholly off
         * screen also becomes NONE. For example, (-300, 10, -200, 50) grown by 60 at width 1920
         * gives minX 0 and maxX -140.
         */
        ScreenArea grow(int by, int width, int height) {
            if (isEmpty()) return NONE;
            ScreenArea grown = new ScreenArea(Math.max(0, minX - by), Math.max(0, minY - by),
                    Math.min(width, maxX + by), Math.min(height, maxY + by));
            return grown.isEmpty() ? NONE : grown;
        }

        /**
         * Bounding box of both areas, where an empty side is ignored.
         */
        ScreenArea join(ScreenArea other) {
            if (isEmpty()) return other;
            if (other.isEmpty()) return this;
            return new ScreenArea(Math.min(minX, other.minX), Math.min(minY, other.minY),
                    Math.max(maxX, other.maxX), Math.max(maxY, other.maxY));
        }
    }

    /**
     * Screen bound of the cube around a sphere, found by projecting all eight corners. Any corner
     * behind the near plane or without a finite projection returns the whole viewport. Coordinates
     * are clamped to a guard band before they are used as a rectangle.
     */
    private static ScreenArea sphereArea(Matrix4f toClip, Vec3 cam, Vec3 centre, double radius,
            int width, int height) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        Vector4f corner = new Vector4f();
        // Bit 0 of i picks the x sign, bit 1 the y sign and bit 2 the z sign, giving all eight
        // combinations.
        for (int i = 0; i < 8; i++) {
            corner.set(
                    (float) (centre.x - cam.x + ((i & 1) == 0 ? -radius : radius)),
                    (float) (centre.y - cam.y + ((i & 2) == 0 ? -radius : radius)),
                    (float) (centre.z - cam.z + ((i & 4) == 0 ? -radius : radius)),
                    1.0F);
            toClip.transform(corner);
            // The negated test also catches NaN, so an undefined w also falls back to the whole
            // viewport.
            if (!(corner.w() > 0.05F)) return ScreenArea.whole(width, height);
            float x = corner.x() / corner.w();
            float y = corner.y() / corner.w();
            if (!Float.isFinite(x) || !Float.isFinite(y)) return ScreenArea.whole(width, height);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        // Normalised device coordinates from -1 to 1 become pixels. Minimums are floored and
        // maximums ceiled, so partly covered pixels are included, and y counts up from the bottom
        // as in GL.
        int left = (int) Math.floor((minX * 0.5F + 0.5F) * width);
        int right = (int) Math.ceil((maxX * 0.5F + 0.5F) * width);
        int bottom = (int) Math.floor((minY * 0.5F + 0.5F) * height);
        int top = (int) Math.ceil((maxY * 0.5F + 0.5F) * height);
        // The guard band keeps values far from the int limits, so the additions in grow cannot
        // overflow.
        return new ScreenArea(
                Math.clamp(left, -width, 2 * width), Math.clamp(bottom, -height, 2 * height),
                Math.clamp(right, -width, 2 * width), Math.clamp(top, -height, 2 * height));
    }

    /** {@code divisor} 1 scissors at full resolution, 2 at the half resolution of the blur targets. */
    private static void scissor(ScreenArea area, int divisor) {
        // Minimums are floor-divided and maximums ceil-divided, so the half-resolution rectangle
        // covers every full-resolution pixel. For x from 5 to 11 at divisor 2, this gives a start
        // of 2 and a width of 6 - 2 = 4.
        RenderSystem.enableScissor(area.minX() / divisor, area.minY() / divisor,
                Math.ceilDiv(area.maxX(), divisor) - area.minX() / divisor,
                Math.ceilDiv(area.maxY(), divisor) - area.minY() / divisor);
    }

    /**
     * Binds the target with its viewport and clears only colour, to transparent, inside the
     * scissor. Depth is untouched.
     */
    private static void clearColour(RenderTarget target, ScreenArea area, int divisor) {
        target.bindWrite(true);
        scissor(area, divisor);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
    }

    /**
     * Same transform as toClip, returning coordinates from 0 to 1 across the screen.
     */
    private static Vector2f toScreenPoint(Camera camera, Vec3 point) {
        Vec3 offset = point.subtract(camera.getPosition());
        Vector4f clip = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(new Matrix4f().rotation(camera.rotation().conjugate(new org.joml.Quaternionf())))
                .transform(new Vector4f((float) offset.x, (float) offset.y, (float) offset.z, 1.0F));
        // A point at or behind the camera plane falls back to the screen centre.
        if (clip.w() <= 1.0e-4F) return new Vector2f(0.5F, 0.5F);
        return new Vector2f(clip.x() / clip.w() * 0.5F + 0.5F, clip.y() / clip.w() * 0.5F + 0.5F);
    }

    /**
     * Half sizes are at least 1, so a one-pixel dimension never yields a zero-sized target.
     */
    private static void prepare(int width, int height) {
        int halfWidth = Math.max(1, width / 2);
        int halfHeight = Math.max(1, height / 2);
        // Targets are created on first use. Only the mask gets depth, which copyDepthFrom needs.
        if (mask == null) {
            mask = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            across = new TextureTarget(halfWidth, halfHeight, false, Minecraft.ON_OSX);
            down = new TextureTarget(halfWidth, halfHeight, false, Minecraft.ON_OSX);
            for (TextureTarget target : List.of(mask, across, down)) {
                target.setFilterMode(GL11.GL_LINEAR);
                target.setClearColor(0, 0, 0, 0);
            }
        } else if (mask.width != width || mask.height != height) {
            mask.resize(width, height, Minecraft.ON_OSX);
            across.resize(halfWidth, halfHeight, Minecraft.ON_OSX);
            down.resize(halfWidth, halfHeight, Minecraft.ON_OSX);
            // Resizing recreates the textures with nearest filtering, so linear is set again.
            for (TextureTarget target : List.of(mask, across, down)) target.setFilterMode(GL11.GL_LINEAR);
        }
    }

    /** Draws entities through {@link #MASK_SOURCE} with shadows and hitboxes turned off. */
    private static void drawMask(Minecraft mc, List<Entity> bodies, Vec3 cam, float partialTick) {
        // Shadows and hitboxes are switched off for the mask. Afterwards the saved hitbox flag is
        // restored, while shadows are set back on.
        drawingMask = true;
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        boolean hitBoxes = dispatcher.shouldRenderHitBoxes();
        dispatcher.setRenderShadow(false);
        dispatcher.setRenderHitBoxes(false);
        try {
            PoseStack poseStack = new PoseStack();
            for (Entity entity : bodies) {
                // Living entities go through the dispatcher at their interpolated camera-relative
                // position and yaw, with full-bright light.
                if (entity instanceof LivingEntity) {
                    dispatcher.render(entity,
                            Mth.lerp(partialTick, entity.xOld, entity.getX()) - cam.x,
                            Mth.lerp(partialTick, entity.yOld, entity.getY()) - cam.y,
                            Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cam.z,
                            Mth.lerp(partialTick, entity.yRotO, entity.getYRot()),
                            partialTick, poseStack, MASK_SOURCE, LightTexture.FULL_BRIGHT);
                } else {
                    // Other entities go straight through their renderer, posed by HeldPoses.
                    EntityRenderer<? super Entity> renderer = dispatcher.getRenderer(entity);
                    // The render offset of the renderer is added to the translation before
                    // HeldPoses adjusts the pose.
                    Vec3 offset = renderer.getRenderOffset(entity, partialTick);
                    poseStack.pushPose();
                    poseStack.translate(Mth.lerp(partialTick, entity.xOld, entity.getX()) - cam.x + offset.x,
                            Mth.lerp(partialTick, entity.yOld, entity.getY()) - cam.y + offset.y,
                            Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cam.z + offset.z);
                    HeldPoses.apply(entity, poseStack, entity.getBbHeight(), partialTick);
                    renderer.render(entity, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()),
                                    partialTick, poseStack, MASK_SOURCE, LightTexture.FULL_BRIGHT);
                    poseStack.popPose();
                }
            }
            // One flush for the whole group, so all mask geometry is written before the blur reads
            // it.
            MASK_BUFFERS.endBatch();
        } finally {
            dispatcher.setRenderShadow(true);
            dispatcher.setRenderHitBoxes(hitBoxes);
            drawingMask = false;
        }
    }

    /** Draws the wrapped sub-levels into the mask, one chunk layer at a time. */
    private static void drawMask(Minecraft mc, List<GripVisuals.Wrapped> held, Vec3 cam, float partialTick,
                                 RenderTarget main, Matrix4f modelView, Matrix4f projection) {
        // Returns early when nothing is held or the block mask shader is missing, leaving bindings
        // as they were.
        ShaderInstance shader = GLShaders.auraMaskBlock();
        if (held.isEmpty() || shader == null) return;

        List<ClientSubLevel> subLevels = new java.util.ArrayList<>();
        for (GripVisuals.Wrapped body : held) subLevels.add(body.subLevel());
        SubLevelRenderDispatcher dispatcher = SubLevelRenderDispatcher.get();
        try {
            // Each chunk layer sets its own state first, then the mask is bound without changing
            // the viewport. Depth is tested with LEQUAL against the copied depth, with no depth
            // writes, full colour writes, no blending and culling on.
            for (RenderType layer : RenderType.chunkBufferLayers()) {
                layer.setupRenderState();
                mask.bindWrite(false);
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(false);
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.disableBlend();
                RenderSystem.enableCull();
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, mc.getWindow());
                shader.apply();
                dispatcher.renderSectionLayer(subLevels, layer, shader, cam.x, cam.y, cam.z,
                                              modelView, projection, partialTick);
                shader.clear();
                layer.clearRenderState();
            }
        } finally {
            // Depth writes come back on and main is rebound even if a layer fails.
            RenderSystem.depthMask(true);
            main.bindWrite(false);
        }
    }

    /**
     * Binds the destination with its viewport, then samples from along Step in UV units with the
     * given Sigma.
     */
    private static void blur(RenderTarget from, RenderTarget to, float stepX, float stepY, float sigma) {
        ShaderInstance shader = GLShaders.auraBlur();
        to.bindWrite(true);
        shader.setSampler("DiffuseSampler", from.getColorTextureId());
        shader.safeGetUniform("Step").set(stepX, stepY);
        shader.safeGetUniform("Sigma").set(sigma);
        // One axis per target: down(across(mask)).
        RenderSystem.disableBlend();
        quad(shader);
    }

    private static void composite(RenderTarget main, float strength, Spectrum.Palette palette, float pixels,
                                  Vector2f origin, float seconds) {
        ShaderInstance shader = GLShaders.auraComposite();
        // BlurSampler is the glow and MaskSampler the sharp mask of the bodies.
        main.bindWrite(true);
        shader.setSampler("BlurSampler", down.getColorTextureId());
        shader.setSampler("MaskSampler", mask.getColorTextureId());
        shader.safeGetUniform("Strength").set(strength);
        shader.safeGetUniform("NoiseOrigin").set(origin.x(), origin.y());
        shader.safeGetUniform("Seconds").set(seconds);
        // The noise scales with the projected size of the glow.
        shader.safeGetUniform("NoiseScale").set(Math.clamp(pixels * 0.6F, 4.0F, 40.0F));
        // A hot colour darker than the primary stays as the core; a brighter one is lightened toward white.
        boolean dark = luma(palette.hot()) < luma(palette.primary());
        setColor(shader, "InnerColor", dark ? palette.hot() : Spectrum.Palette.mix(palette.hot(), 0xFFFFFF, 0.5F));
        setColor(shader, "OuterColor", palette.primary());
        setColor(shader, "RimColor", palette.secondary());
        RenderSystem.enableBlend();
        // Colour blends by source alpha, while the alpha channel uses ONE and ONE_MINUS_SRC_ALPHA,
        // so the main target's coverage accumulates.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        quad(shader);
        // Default blending is restored and then turned off for later draws.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static float luma(int rgb) {
        // Rec. 601 weights on 0 to 255 channels give a result from 0 to 255. For example, 0xFFFFFF
        // gives 255.
        return 0.299F * ((rgb >> 16) & 0xFF) + 0.587F * ((rgb >> 8) & 0xFF) + 0.114F * (rgb & 0xFF);
    }

    private static void setColor(ShaderInstance shader, String name, int rgb) {
        // Unpacks 0xRRGGBB into three floats from 0 to 1. Bits above the low 24 are ignored.
        shader.safeGetUniform(name).set(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }

    /**
     * Draws one quad with corners from 0 to 1 in both position and UV, with depth test, depth
     * writes and culling off. Afterwards those three are turned back on.
     */
    private static void quad(ShaderInstance shader) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        builder.addVertex(0, 0, 0).setUv(0, 0);
        builder.addVertex(1, 0, 0).setUv(1, 0);
        builder.addVertex(1, 1, 0).setUv(1, 1);
        builder.addVertex(0, 1, 0).setUv(0, 1);
        BufferUploader.drawWithShader(builder.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }
}
