package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.config.ClientSettings;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the power ring and its glow: on an arm, in first-person view and in the air. */
public final class RingRenderer {

    /** The spectrum's own ring texture, by name. Shared with the {@link RingSeekerRenderer}. */
    private static final Map<String, ResourceLocation> RING_TEXTURES = new ConcurrentHashMap<>();

    /** A lit signet whose halo is drawn later by {@link #renderQueued}. */
    private static final class QueuedGlow {
        final Vector3f at = new Vector3f();
        float glow;
        Spectrum spectrum;
    }

    /**
     * Reused pool: only the first `queued` entries are live. Later entries are stale and get
     * overwritten rather than reallocated, so the list only grows.
     */
    private static final List<QueuedGlow> QUEUE = new ArrayList<>();
    private static int queued;

    /** A halo whose place and size are already known. */
    private static final class QueuedHalo {
        final Vector3f at = new Vector3f();
        float glow;
        float size;
        float brightness;
        Spectrum spectrum;
    }

    /**
     * Same pooling as QUEUE: only the first `halos` entries are live.
     */
    private static final List<QueuedHalo> HALOS = new ArrayList<>();
    private static int halos;
    /** The order {@link #renderQueued} batches in: light spectra first, then dark. */
    private static final boolean[] LIGHT_THEN_DARK = { false, true };
    /**
     * Scratch vectors shared across calls, so the methods that use them must not run concurrently.
     */
    private static final Vector3f SIGNET = new Vector3f();
    private static final Vector3f NEARER = new Vector3f();

    /** The buffer {@link #renderQueued} draws the queued halos into. */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(16384));

    /** Whether a world render pass is in progress. */
    private static boolean worldPass;

    private RingRenderer() {
    }

    /** Marks the start or end of a world render pass. */
    public static void setWorldPass(boolean active) {
        worldPass = active;
        // Ending the pass resets the counts, so queues left over from an unfinished pass never
        // spill into the next one.
        if (!active) {
            // Anything queued but not drawn is dropped.
            queued = 0;
            halos = 0;
        }
    }

    public static boolean inWorldPass() {
        return worldPass;
    }

    public static ResourceLocation ringTexture(Spectrum spectrum) {
        // One ResourceLocation per spectrum name, built once and then reused by both renderers.
        return RING_TEXTURES.computeIfAbsent(spectrum.name(),
                name -> CreateLanterns.id("textures/entity/power_ring_" + name + ".png"));
    }

    /**
     * The ring's pose on a hand, in arm space — positioned and oriented by {@link RingFit}, then scaled from pixels
     * to blocks.
     */
    public static Matrix4f onArm(boolean slim, boolean leftHanded, int finger, float lift, Matrix4f out) {
        return RingFit.place(RingGeometry.worn(), slim, leftHanded, finger, lift, tallHeight(), out)
                .scaleLocal(1.0F / 16.0F);
    }

    /** The ring's pose like {@link #onArm}, but fitted to the first-person arm. */
    public static Matrix4f inView(boolean slim, boolean leftHanded, int finger, float lift, Matrix4f out) {
        return RingFit.placeInView(RingGeometry.worn(), slim, leftHanded, finger, lift, tallHeight(), out)
                .scaleLocal(1.0F / 16.0F);
    }

    private static float tallHeight() {
        ClientSettings settings = GLConfig.CLIENT.settings();
        // -1 is handed to RingFit when tall rings are switched off.
        return settings.tallRings() ? settings.tallRingHeight() : -1.0F;
    }

    /** How far the ring is lifted: raised once the suit's part on that arm is fully made. */
    public static float lift(Player player, @Nullable RingState rings, boolean leftHand, float partialTick) {
        if (rings == null) {
            return 0.0F;
        }
        SuitVisuals.Look look = SuitVisuals.look(player, rings, partialTick);
        // 0.998 rather than 1 so a part that is made but not quite at 1.0 still lifts the ring.
        return look != null && look.made(leftHand ? SuitVisuals.Part.LEFT_ARM : SuitVisuals.Part.RIGHT_ARM) >= 0.998F
                ? 0.57F : 0.0F;
    }

    /** The pose of the glow behind the ring on an arm. */
    public static Matrix4f behindOnArm(boolean slim, boolean leftHanded, int finger, float lift, Matrix4f out) {
        return RingFit.behind(RingGeometry.worn(), slim, leftHanded, finger, lift, out)
                .scaleLocal(1.0F / 16.0F);
    }

    /** The same, for the first-person arm. */
    public static Matrix4f behindInView(boolean slim, boolean leftHanded, int finger, float lift, Matrix4f out) {
        return RingFit.behindInView(RingGeometry.worn(), slim, leftHanded, finger, lift, out)
                .scaleLocal(1.0F / 16.0F);
    }

    /** A flat glow behind the ring, scaled by the ring glow setting. */
    public static void renderBehind(PoseStack.Pose pose, MultiBufferSource buffers, Matrix4f behind,
                                    float glow, Spectrum spectrum) {
        // The glow is clamped to 0..1.5. With a backlight of 1 and a glow of 1.5, alpha is 0.30 *
        // 1.5 = 0.45. Near-invisible glows are skipped.
        float alpha = 0.30F * RingHalo.backlight(GLConfig.CLIENT.settings().ringGlow()) * Math.clamp(glow, 0.0F, 1.5F);
        if (alpha <= 0.003F) {
            return;
        }
        // Copied so that pose.pose() itself is not changed.
        Matrix4f square = new Matrix4f(pose.pose()).mul(behind);
        Vector3f at = square.transformPosition(new Vector3f());
        Vector3f facing = square.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F));
        // The length of the transformed X axis is the fit's scale, so the glow grows and shrinks
        // with the ring.
        float reach = square.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F)).length();
        Fx.planar(PackLight.buffer(buffers, GLRenderTypes.fx(spectrum.dark())), at.x(), at.y(), at.z(), facing, reach,
                Fx.Sprite.GLOW, spectrum.light().primary(), alpha);
    }

    /** Where the signet face sits under the given fit. */
    public static Vector3f signet(Matrix4f fit, Vector3f out) {
        return fit.transformPosition(out.set(RingGeometry.worn().signetFace()));
    }

    public static Vector3f signet(boolean slim, boolean leftHanded, int finger, float lift, Vector3f out) {
        return signet(onArm(slim, leftHanded, finger, lift, new Matrix4f()), out);
    }

    /** The ring at full opacity. */
    public static void renderRing(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                  Matrix4f fit, float glow, Spectrum spectrum, boolean gem) {
        renderRing(poseStack, buffers, packedLight, fit, glow, spectrum, gem, 1.0F);
    }

    /**
     * Draws one ring into whatever buffers it is handed, lit at least by its own glow, and the signet's glow on top
     * when {@code gem} is set.
     */
    public static void renderRing(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                  Matrix4f fit, float glow, Spectrum spectrum, boolean gem, float alpha) {
        RingGeometry ring = RingGeometry.worn();
        ResourceLocation texture = ringTexture(spectrum);
        // Lit from inside by its own glow, up to full brightness.
        int own = Math.round(15.0F * Math.clamp(glow, 0.0F, 1.0F));
        // Each channel takes the larger of world light and own glow, so the ring is never darker
        // than its surroundings.
        int lit = LightTexture.pack(Math.max(LightTexture.block(packedLight), own),
                Math.max(LightTexture.sky(packedLight), own));
        poseStack.pushPose();
        poseStack.mulPose(fit);
        PoseStack.Pose pose = poseStack.last();
        // Translucent only when faded; opaque otherwise.
        boolean whole = alpha >= 1.0F;
        VertexConsumer body = buffers.getBuffer(whole
                ? RenderType.entityCutoutNoCull(texture) : RenderType.entityTranslucent(texture));
        // An alpha of 0.5 gives round(127.5) = 128, so the colour is 0x80FFFFFF.
        int colour = whole ? 0xFFFFFFFF : Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | 0xFFFFFF;
        for (RingGeometry.Part part : ring.parts()) {
            draw(body, pose, part, colour, lit);
        }
        float shine = Math.clamp(glow, 0.0F, 1.0F) * Math.clamp(alpha, 0.0F, 1.0F);
        if (gem && shine > 0.004F) {
            // The same value goes in every channel. A shine of 0.5 gives 0x80808080, a grey-white
            // that fades with both glow and alpha.
            int a = Math.round(shine * 255.0F);
            draw(buffers.getBuffer(GLRenderTypes.ringGlow(texture)), pose, ring.signet(),
                    a << 24 | a << 16 | a << 8 | a, LightTexture.FULL_BRIGHT);
        }
        poseStack.popPose();
    }

    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f VERTEX = new Vector3f();

    /**
     * Writes each quad's four vertices. xyz holds 3 floats per vertex and uv holds 2. NORMAL and
     * VERTEX are shared scratch vectors.
     */
    private static void draw(VertexConsumer consumer, PoseStack.Pose pose, RingGeometry.Part part, int argb, int packedLight) {
        Matrix4f matrix = pose.pose();
        for (RingGeometry.Quad quad : part.quads()) {
            float[] xyz = quad.xyz();
            float[] uv = quad.uv();
            // The normal is flat per quad, so it is transformed once and used for all four
            // vertices.
            pose.transformNormal(quad.nx(), quad.ny(), quad.nz(), NORMAL);
            for (int i = 0; i < 4; i++) {
                matrix.transformPosition(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2], VERTEX);
                consumer.addVertex(VERTEX.x(), VERTEX.y(), VERTEX.z())
                        .setColor(argb)
                        .setUv(uv[i * 2], uv[i * 2 + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(NORMAL.x(), NORMAL.y(), NORMAL.z());
            }
        }
    }

    /** Queues a halo at the signet, placed through the arm pose, for {@link #renderQueued} to draw. */
    public static void queueGlow(Matrix4f armPose, Matrix4f fit, float glow, Spectrum spectrum) {
        // A new slot is made only when every existing slot is in use.
        if (queued == QUEUE.size()) {
            QUEUE.add(new QueuedGlow());
        }
        QueuedGlow q = QUEUE.get(queued++);
        // transformPosition writes into SIGNET in place, and q.at then copies the result.
        q.at.set(armPose.transformPosition(signet(fit, SIGNET)));
        q.glow = glow;
        q.spectrum = spectrum;
    }

    /** A halo at a place already in world space. */
    public static void queueHalo(Vector3f at, float glow, float size, float brightness, Spectrum spectrum) {
        if (halos == HALOS.size()) {
            HALOS.add(new QueuedHalo());
        }
        QueuedHalo h = HALOS.get(halos++);
        h.at.set(at);
        h.glow = glow;
        h.size = size;
        h.brightness = brightness;
        h.spectrum = spectrum;
    }

    /** One billboarded halo, drawn straight into the buffers it is handed. */
    public static void haloImmediate(MultiBufferSource buffers, Vector3f at, float glow, float size, float brightness,
                                     Spectrum spectrum, Vector3f viewLeft, Vector3f viewUp) {
        halo(PackLight.buffer(buffers, GLRenderTypes.fx(spectrum.dark())),
                at.x(), at.y(), at.z(), viewLeft, viewUp, glow, size, brightness, spectrum.light());
    }

    /** Draws every halo queued this frame, facing the camera, then empties the queues. */
    public static void renderQueued(Camera camera) {
        // Nothing was queued, so no buffer is touched.
        if (queued == 0 && halos == 0) {
            return;
        }
        float share = RingHalo.halo(GLConfig.CLIENT.settings().ringGlow());
        // One batch per render type: light spectra first, then dark.
        for (boolean dark : LIGHT_THEN_DARK) {
            // Each type's batch is ended before the next begins, so light halos are drawn before
            // dark ones.
            VertexConsumer fx = BUFFERS.getBuffer(GLRenderTypes.fx(dark));
            Vector3f left = camera.getLeftVector();
            Vector3f up = camera.getUpVector();
            // With a zero halo share, signet glows are skipped, but explicit halos below still
            // draw at their own size and brightness.
            for (int i = 0; i < queued && share > 0.0F; i++) {
                QueuedGlow q = QUEUE.get(i);
                if (q.spectrum.dark() == dark) {
                    // pullCloser moves NEARER in place, so the queued position is left untouched.
                    float k = RingHalo.pullCloser(NEARER.set(q.at));
                    halo(fx, NEARER.x(), NEARER.y(), NEARER.z(), left, up, q.glow, k * share, share, q.spectrum.light());
                }
            }
            for (int i = 0; i < halos; i++) {
                QueuedHalo h = HALOS.get(i);
                if (h.spectrum.dark() == dark) {
                    halo(fx, h.at.x(), h.at.y(), h.at.z(), left, up, h.glow, h.size, h.brightness, h.spectrum.light());
                }
            }
            BUFFERS.endBatch(GLRenderTypes.fx(dark));
        }
        // The queues are emptied only after both batches are drawn.
        queued = 0;
        halos = 0;
    }

    /**
     * The ring's halo at the signet, drawn straight away. Seen from the eye it is pulled closer; otherwise it is
     * pushed a little off the signet.
     */
    public static void renderGlowImmediate(PoseStack.Pose pose, MultiBufferSource buffers, Matrix4f fit,
                                           float glow, Spectrum spectrum, Vector3f viewLeft, Vector3f viewUp, boolean fromEye) {
        float share = RingHalo.halo(GLConfig.CLIENT.settings().ringGlow());
        // A zero halo share turns off the immediate glow entirely.
        if (share <= 0.0F) {
            return;
        }
        Vector3f c = pose.pose().transformPosition(signet(fit, new Vector3f()));
        float k = 1.0F;
        if (fromEye) {
            k = RingHalo.pullCloser(c);
        } else {
            // Offset along the view normal, scaled with the pose.
            c.add(new Vector3f(viewUp).cross(viewLeft).mul(0.07F
                    * pose.pose().getScale(new Vector3f()).x()));
        }
        halo(PackLight.buffer(buffers, GLRenderTypes.fx(spectrum.dark())), c.x(), c.y(), c.z(),
                viewLeft, viewUp, glow, k * share, share, spectrum.light());
    }

    /** Screen left and up, for halos drawn in screen space. */
    public static final Vector3f SCREEN_LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);
    public static final Vector3f SCREEN_UP = new Vector3f(0.0F, 1.0F, 0.0F);

    /** A soft glow with a hot core, plus a slowly turning spark above half glow. */
    private static void halo(VertexConsumer consumer, float x, float y, float z, Vector3f left, Vector3f up,
                             float glow, float size, float brightness, Spectrum.Palette palette) {
        // A non-positive size or brightness draws nothing.
        if (size <= 0.0F || brightness <= 0.0F) {
            return;
        }
        // A negative glow is treated as zero. At g = 1 the outer glow is size * 0.31 at alpha
        // 0.75, and the core is size * 0.08 at alpha 0.9. From g = 2 the outer alpha caps at 1.
        float g = Math.max(0.0F, glow);
        // The outer glow grows with the charge.
        Fx.billboard(consumer, x, y, z, left, up, size * (0.07F + 0.24F * g), 0.0F,
                Fx.Sprite.GLOW, palette.primary(), brightness * Math.min(1.0F, 0.30F + 0.45F * g));
        // The hot core.
        Fx.billboard(consumer, x, y, z, left, up, size * (0.03F + 0.05F * g), 0.0F,
                Fx.Sprite.GLOW, palette.hot(), brightness * Math.min(1.0F, 0.40F + 0.50F * g));

        // The spark alpha rises as (g - 0.5) * 0.8 and caps at 0.6 once g reaches 1.25. The sine
        // flicker scales it between 0.88 and 1.0.
        if (g > 0.5F) {
            float seconds = seconds();
            // The spark starts at 0.785 rad and turns at 0.49742 rad per second.
            Fx.billboard(consumer, x, y, z, left, up, size * 0.16F * g, 0.785F + seconds * 0.49742F,
                    Fx.Sprite.SPARK, palette.primary(), brightness * Math.min(0.6F, (g - 0.5F) * 0.8F)
                            * (0.88F + 0.12F * (float) Math.sin(seconds * 5.2988F)));
        }
    }

    /** Seconds into the day, including the partial tick; zero without a level. */
    private static float seconds() {
        Minecraft mc = Minecraft.getInstance();
        // Taking the modulo keeps the float small. Time wraps every 24000 ticks (1200 s at 20
        // ticks per second), so the spark angle jumps at that point.
        return mc.level == null ? 0.0F
                : ((mc.level.getGameTime() % 24000L) + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20.0F;
    }
}
