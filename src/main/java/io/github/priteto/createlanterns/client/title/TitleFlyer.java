package io.github.priteto.createlanterns.client.title;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.client.TitleLogo;
import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.anim.BodyFrame;
import io.github.priteto.createlanterns.client.flight.FlightPose;
import io.github.priteto.createlanterns.client.render.PackLight;
import io.github.priteto.createlanterns.client.render.RingRenderer;
import io.github.priteto.createlanterns.client.render.SuitModel;
import io.github.priteto.createlanterns.client.render.SuitStandIn;
import io.github.priteto.createlanterns.client.render.SuitVisuals;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.SuitStyle;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * The player, in their own skin, flying across the title screen and changing suits and rings as the plan says.
 */
public final class TitleFlyer {
    /**
     * What the flyer showed on a frame, as plain numbers, so it can be checked without reading pixels.
     */
    public record Shown(
        FlyerPlan.Phase phase,
        String light, String old,
        String ring, String oldRing, float ringBlend, float head, float[] made, float[] covered,
        float soar, boolean slim, ResourceLocation skin, boolean aura,
        float left, float top, float right, float bottom
    ) {}

    private static final SuitVisuals.Part[] PARTS = SuitVisuals.Part.values();
    /** Size of the shed bits' ring buffer. */
    private static final int POOL = 192;

    /** Size of the past-positions buffer. */
    private static final int MOMENTS = 64;
    /** At most this many spawn ticks are caught up in one frame. */
    private static final int MOST_TICKS = 3;

    private static final double BIT_TICK = 0.05;
    private static final double GROW = 1.1;
    private static final double YOUNG = 0.25;
    /** Above this share of the near scale the trail's newest steps are drawn two pixels wide. */
    private static final double NEAR_SHARE = 0.75;
    private static final double BREATH_SECONDS = 3.0;
    /** How far a new bit strays from its edge, in multiples of the frame scale. */
    private static final double SPREAD = 0.3;
    private static final double TURN_SPREAD = 1.2;
    /** Age limits of the trail's colour bands. */
    private static final double[] AGES = {0.08, 0.3, 0.6};
    private static final float[] TRAIL_ALPHAS = {1.0F, 0.9F, 0.7F, 0.45F};
    private static final float[] FORMING_ALPHAS = {1.0F, 0.85F, 0.6F};
    private static final float[] SHED_ALPHAS = {0.9F, 0.7F, 0.45F};
    private static final float[] HALO_TURNS = {0.25F, 0.5F, 0.75F};
    private static final float[] HALO_ALPHAS = {1.0F, 0.8F, 0.4F};
    private static final int[][] AROUND = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /** Bright lights are drawn additively first, then dark lights with normal blending. */
    private static final boolean[] BRIGHT_THEN_DARK = {false, true};
    /** The animation channels: the still glide, the full soar, and this frame's sway on top. */
    private static final float[] STILL = new float[23];
    private static final float[] SOARING = new float[23];
    private static final float[] ADD = new float[23];

    static {
        FlightPose.glide(0, 0, 0, 0, STILL);
        FlightPose.soar(SOARING);
    }

    private static final PlanetPainter PAINTER = new PlanetPainter();
    private static final SuitVisuals.Look LOOK = new SuitVisuals.Look(new float[PARTS.length], new float[PARTS.length], new float[PARTS.length]);
    /** A look with every part fully made, used to cover the skin while an old suit is still worn. */
    private static final SuitVisuals.Look WHOLE = new SuitVisuals.Look(new float[PARTS.length], new float[PARTS.length], new float[PARTS.length]);

    static {
        Arrays.fill(WHOLE.made(), 1);
    }

    /**
     * This frame's suit edges, three numbers per part, or NaN where a part has none; new bits spawn from them.
     */
    private static final float[] EDGES = new float[PARTS.length * 3];
    private static final Quaternionf TURN = new Quaternionf();
    private static final Matrix4f FIT = new Matrix4f();
    /** The ring's signet, projected relative to the frame's anchor. */
    private static final Vector3f GEM = new Vector3f();
    private static final Vector3f CORNER = new Vector3f();

    private static final double[] LIVE = new double[3];
    private static final double[] POINT = new double[3];
    /** Past-positions buffer: a step's index, or {@link Long#MIN_VALUE} for a blank. */
    private static final long[] TRAIL_MOMENT = new long[MOMENTS];
    private static final double[] TRAIL_X = new double[MOMENTS];
    private static final double[] TRAIL_Y = new double[MOMENTS];
    private static final double[] TRAIL_Z = new double[MOMENTS];
    private static final int[] TRAIL_FROM = new int[MOMENTS];
    private static final int[] TRAIL_TO = new int[MOMENTS];
    private static final double[] TRAIL_BLEND = new double[MOMENTS];

    static {
        Arrays.fill(TRAIL_MOMENT, Long.MIN_VALUE);
    }

    /** The shed bits, as structure of arrays. */
    private static final double[] BIT_X = new double[POOL];
    private static final double[] BIT_Y = new double[POOL];
    private static final double[] BIT_Z = new double[POOL];
    private static final double[] BIT_VX = new double[POOL];
    private static final double[] BIT_VY = new double[POOL];
    private static final double[] BIT_BORN = new double[POOL];
    private static final double[] BIT_LIFE = new double[POOL];
    private static final int[] BIT_LIGHT = new int[POOL];
    private static final boolean[] BIT_FORMING = new boolean[POOL];
    /** The aura's padded bounds, the rectangle {@link #auraBox} hands out. */
    private static final float[] AURA_BOX = new float[4];
    private static final ModelPart.Visitor MEASURE = (pose, path, index, cube) -> measure(pose.pose(), cube);

    private static @Nullable PlayerSkin testSkin;

    private static @Nullable PlayerModel<AbstractClientPlayer> wideModel, slimModel;
    private static @Nullable ByteBufferBuilder bytes;
    private static @Nullable MultiBufferSource.BufferSource buffers;
    private static @Nullable List<String> order;
    private static @Nullable List<Spectrum> lights;
    private static @Nullable FlyerPlan.Room room, cachedRoom;
    private static @Nullable Shown shown;
    private static @Nullable Spectrum suit, oldSuit;
    private static @Nullable Spectrum ring, oldRing;
    /** Which way the hat is swept this frame, if any; the flat hat is hidden meanwhile. */
    private static @Nullable SuitVisuals.Side hatSide;

    private static int cachedCount = -1, bitCount, bitNext, bitsDrawn, prepared = -1;
    private static boolean preparedSlim;

    private static boolean failed;
    /** Whether the model-view stack currently holds the flyer's push, so a failure can pop it. */
    private static boolean lensPushed;
    private static boolean bounded;
    private static boolean auraDrawn;
    private static boolean hatShown;

    private static double lastSeconds = Double.NaN;
    private static double guiScale = 1;
    private static double anchorX, anchorY;
    private static double lastLeft = 0, lastTop = 0;

    private static long drawnFrames;
    private static float keptFog;

    private static float ringBlend = 1, skinShare = 1, head = 1;
    /** The signet's window pixel this frame; NaN while no ring is worn. */
    private static float signetX = Float.NaN, signetY = Float.NaN;
    private static float boxLeft, boxTop, boxRight, boxBottom;
    private static float boundLeft, boundTop, boundRight, boundBottom;

    private TitleFlyer() {}

    /**
     * Draws the flyer for this frame, unless it failed before, the game is still loading or the room does not fit.
     */
    public static void draw(GuiGraphics graphics, int width, int height, double scale, double seconds) {
        if (failed) return;

        final var minecraft = Minecraft.getInstance();
        if (!minecraft.isGameLoadFinished()) return;

        final var here = FlyerPlan.room(
            width, height, scale,
            MenuMods.barBottom(minecraft.screen),
            TitleLogo.shown(),
            !minecraft.options.hideSplashTexts().get()
        );
        if (!here.fits()) return;

        /* The flyer turns fog off; this start is restored once it is done. */
        keptFog = RenderSystem.getShaderFogStart();

        try {
            flyer(graphics, minecraft, here, scale, seconds);
            // Counts only frames that drew to the end.
            drawnFrames++;
        } catch (final RuntimeException | LinkageError failure) {
            /* Once, not every frame: after this the flyer stays off. */
            fail(failure);
        }
    }

    private static void flyer(
        GuiGraphics graphics,
        Minecraft minecraft,
        FlyerPlan.Room here,
        double scale,
        double seconds
    ) {
        final var worn = lights();
        final int count = worn.size();
        // The trail cache and the bits both hold indices into the light list and positions in the
        // room, so either change drops them.
        if (!here.equals(cachedRoom) || count != cachedCount) forget(here, count);
        room = here;
        guiScale = scale;
        PAINTER.start(graphics.pose().last().pose(), scale);

        final var frame = FlyerPlan.at(here, seconds, count);
        final var moment = FlyerPlan.moment(seconds, count);
        final var selfie = skin(minecraft);
        final boolean slim = selfie.model() == PlayerSkin.Model.SLIM;
        final var player = model(minecraft, slim);
        final boolean ringLeft = minecraft.options.mainHand().get() == HumanoidArm.LEFT;

        // The plan gives indices into the worn list, below zero for none.
        suit = moment.light() >= 0 ? worn.get(moment.light()) : null;
        oldSuit = moment.old() >= 0 ? worn.get(moment.old()) : null;
        ring = moment.ring() >= 0 ? worn.get(moment.ring()) : null;
        // oldRing is set whenever ring is, so later checks on both pass or fail together.
        oldRing = moment.ring() >= 0 ? worn.get(FlyerPlan.ringBefore(moment)) : null;
        ringBlend = (float) FlyerPlan.ringBlend(moment);
        skinShare = (float) FlyerPlan.auraBlend(moment);
        final var look = suit == null ? null : look(moment, ringLeft);
        final float glow = glow(seconds, ringBlend);

        /* Loads what the next light will need while nothing is changing. */
        prepare(minecraft, worn, moment, slim);

        pose(player, frame, seconds);

        head = (float) FlyerPlan.headSweep(moment);
        final boolean wasMasked = oldSuit != null && SuitVisuals.masked(oldSuit, SuitStyle.V4, slim);
        final boolean nowMasked = look != null && SuitVisuals.masked(suit, SuitStyle.V4, slim);
        final boolean changing = moment.phase() == FlyerPlan.Phase.FORMING || moment.phase() == FlyerPlan.Phase.SWAPPING;
        hatSide = look != null && changing ? SuitVisuals.hatSide(wasMasked, nowMasked) : null;

        layers(player, minecraft.options, look, hatSide == null && nowMasked);

        anchorX = frame.x();
        anchorY = frame.y();
        /* The union of everything drawn this frame, grown by every draw below. */
        boxTop = Float.MAX_VALUE;
        boxLeft = Float.MAX_VALUE;
        boxBottom = -Float.MAX_VALUE;
        boxRight = -Float.MAX_VALUE;
        auraDrawn = false;

        /* Fresh depth for the flyer alone. */
        RenderSystem.depthMask(true);
        // Cleared so nothing already on screen hides the flyer; the clear after the pixels keeps
        // the flyer's depth from affecting later screen drawing.
        RenderSystem.clear(GL30C.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        if (PackLight.keeps()) {
            RingRenderer.setWorldPass(false);
            PackLight.endHand();
        }

        FogRenderer.setupNoFog();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        Lighting.setupForEntityInInventory();

        // The model-view moves the lens forward and posed() moves it back, so the model sits at
        // the frame's depth. Points projected through posed(), such as the signet, are relative to
        // this translation, which is why the pixels add the frame's position and lens back.
        final float lens = (float) (4 * frame.scale());

        final var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        lensPushed = true;
        try {
            modelView.mul(graphics.pose().last().pose());
            modelView.translate((float) frame.x(), (float) frame.y(), (float) frame.z() + lens);
            RenderSystem.applyModelViewMatrix();

            /* Measured before anything is drawn, so the aura knows the silhouette's box. */
            final var measured = posed(frame, lens);
            for (final var part : List.of(player.head, player.hat, player.body, player.rightArm, player.leftArm, player.rightLeg, player.leftLeg)) {
                part.visit(measured, MEASURE);
            }

            // The aura needs the box measured above; it draws with mask, so EDGES and GEM come
            // only from the unmasked dress after it.
            auraDrawn = aura(minecraft, frame, lens, player, selfie, slim, ringLeft, look, glow, seconds);
            dress(posed(frame, lens), buffers(), player, selfie, slim, ringLeft, look, glow, false);
        } finally {
            modelView.popMatrix();
            lensPushed = false;
            RenderSystem.applyModelViewMatrix();
        }

        // GEM is relative to the anchor and was set by the unmasked dress above.
        signetX = ring != null ? (float) (frame.x() + GEM.x()) : Float.NaN;
        signetY = ring != null ? (float) (frame.y() + GEM.y()) : Float.NaN;

        spawn(seconds, frame, moment, lens, ringLeft);
        pixels(frame, moment, worn, seconds, lens);

        RenderSystem.depthMask(true);
        RenderSystem.clear(GL30C.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        Lighting.setupFor3DItems();
        RenderSystem.setShaderFogStart(keptFog);

        // Cloned because LOOK's arrays are rewritten every frame.
        final float[] made = look == null ? new float[PARTS.length] : look.made().clone();
        final float[] covered = new float[PARTS.length];
        // While an old suit is worn every part counts as covered, matching the WHOLE look layers()
        // uses.
        for (int i = 0; i < PARTS.length; i++) covered[i] = oldSuit != null ? 1 : made[i];
        shown = new Shown(
            moment.phase(), name(suit), name(oldSuit), name(ring), name(oldRing), ringBlend, head,
            made, covered,
            (float) frame.soar(), slim, selfie.texture(), auraDrawn,
            boxLeft, boxTop, boxRight, boxBottom
        );
        // Bounds keep growing across frames until resetBounds is called.
        bound(boxLeft, boxTop, boxRight, boxBottom);
        if (auraDrawn) bound(AURA_BOX[0], AURA_BOX[1], AURA_BOX[2], AURA_BOX[3]);
    }

    /**
     * Draws the aura around the flyer while a ring is worn; returns whether it drew.
     */
    private static boolean aura(
        Minecraft minecraft, FlyerPlan.Frame frame, float lens, PlayerModel<AbstractClientPlayer> player,
        PlayerSkin selfie, boolean slim, boolean ringLeft, @Nullable SuitVisuals.Look look, float glow, double seconds
    ) {
        if (ring == null || oldRing == null || !FlyerAura.ready() || boxRight < boxLeft) return false;
        final float reach = (float) FlyerPlan.auraReach(frame.scale(), guiScale);
        // The padded box is clamped to the room; if clamping leaves nothing, no aura is drawn.
        AURA_BOX[0] = Math.max(boxLeft - reach, 0);
        AURA_BOX[1] = Math.max(boxTop - reach, (float) room.top());
        AURA_BOX[2] = Math.min(boxRight + reach, (float) room.width());
        AURA_BOX[3] = Math.min(boxBottom + reach, (float) room.bottom());
        if (AURA_BOX[2] <= AURA_BOX[0] || AURA_BOX[3] <= AURA_BOX[1]) return false;

        final var target = minecraft.getMainRenderTarget();
        FlyerAura.begin(target);
        dress(posed(frame, lens), FlyerAura.source(), player, selfie, slim, ringLeft, look, glow, true);
        FlyerAura.end();
        FlyerAura.draw(
            target, guiScale, AURA_BOX, frame.x(), frame.y(),
            FlyerPlan.auraSigma(frame.scale(), guiScale), FlyerPlan.auraNoise(frame.scale()),
            seconds, room, oldRing, ring
        );
        return true;
    }

    /**
     * The pose every draw uses: back from the lens, scaled, turned to the frame's yaw, tilted by the flight,
     * then down to where the model's feet belong.
     */
    private static PoseStack posed(FlyerPlan.Frame frame, float lens) {
        final float scale = (float) frame.scale();
        final float soar = (float) frame.soar();
        final var pose = new PoseStack();

        pose.translate(0, 0, -lens);
        pose.scale(scale, scale, -scale);
        pose.mulPose(Axis.ZP.rotation(Mth.PI));
        pose.mulPose(Axis.YP.rotationDegrees(180 - (float) frame.yaw()));
        // Channel 5 of the sway moves the whole body vertically, so pose() must run before any
        // posed() in a frame.
        pose.translate(0, -ADD[5], 0);
        pose.mulPose(BodyFrame.turn(0, (float) (soar * frame.bank()), (float) (soar * frame.pitch()), (float) frame.lean(), TURN));
        pose.translate(0, -1.05F, 0);
        pose.scale(-1, -1, 1);
        pose.scale(0.9375F, 0.9375F, 0.9375F);
        pose.translate(0, -1.501F, 0);

        return pose;
    }

    /**
     * Paints the body, the suit on top of it, and the ring on the ring arm. With {@code mask} it draws into
     * the aura's source, stamping each layer's newness, and leaves the edges, the signet and the batch alone.
     */
    private static void dress(
        PoseStack pose, MultiBufferSource source, PlayerModel<AbstractClientPlayer> player,
        PlayerSkin selfie, boolean slim, boolean ringLeft, @Nullable SuitVisuals.Look look, float glow, boolean mask
    ) {
        // The skin layer's newness follows the aura blend; the old suit then stamps 0 and the new
        // suit 1.
        if (mask) FlyerAura.newness(skinShare);

        final var skinLayer = source.getBuffer(RenderType.entityTranslucent(selfie.texture()));
        player.renderToBuffer(pose, skinLayer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        if (hatSide != null && hatShown) {
            SuitVisuals.drawSweptHat(pose, skinLayer, player.hat, head, hatSide, LightTexture.FULL_BRIGHT);
        }

        // Only the unmasked draw records the suit's edges.
        final float[] fold = mask ? null : EDGES;
        if (look != null && suit != null) {
            if (oldSuit != null) {
                if (mask) FlyerAura.newness(0);
                SuitVisuals.drawSweep(
                    pose, source, worn(oldSuit, ringLeft, glow), look,
                    player, slim, LightTexture.FULL_BRIGHT, SuitVisuals.Side.AHEAD, head, null
                );
            }
            if (mask) FlyerAura.newness(1);
            SuitVisuals.drawSweep(pose, source, worn(suit, ringLeft, glow), look, player, slim, LightTexture.FULL_BRIGHT, SuitVisuals.Side.FORMED, head, fold);
        } else if (!mask) {
            Arrays.fill(EDGES, Float.NaN); // no suit, so no edges to spawn bits from
        }

        if (ring != null && oldRing != null) {
            if (mask) FlyerAura.newness(ringBlend);
            final var carrier = ringLeft ? player.leftArm : player.rightArm;
            /* The ring sits further out when the suit covers the arm. */
            final float oldFace = look != null && (oldSuit != null || SuitVisuals.ringCovered(look, ringLeft)) ? 57 / 100F : 0F;
            final var fitted = RingRenderer.onArm(slim, ringLeft, 0, oldFace, FIT);
            final float shine = Math.min(glow, 1F);

            pose.pushPose();
            carrier.translateAndRotate(pose);
            /* While the ring changes, the old one fades out and the new one fades in. */
            if (oldRing != ring && ringBlend < 1) {
                RingRenderer.renderRing(pose, source, LightTexture.FULL_BRIGHT, fitted, shine * (1 - ringBlend), oldRing, true);
                if (ringBlend > 0) RingRenderer.renderRing(pose, source, LightTexture.FULL_BRIGHT, fitted, shine, ring, true, ringBlend);
            } else {
                RingRenderer.renderRing(pose, source, LightTexture.FULL_BRIGHT, fitted, shine, ring, true);
            }

            // Projects the signet through the ring arm's pose.
            if (!mask) pose.last().pose().transformPosition(RingRenderer.signet(fitted, GEM));
            pose.popPose();
        }

        // Flushes the flyer before its pixels; the masked draw leaves flushing to FlyerAura.end.
        if (!mask) buffers().endBatch();
    }

    private static SuitVisuals.Worn worn(Spectrum light, boolean ringLeft, float glow) {
        return new SuitVisuals.Worn(light, SuitStyle.V4, ringLeft, light.palette().primary(), Math.min(glow, 1), false);
    }

    /**
     * Grows this frame's box by the eight corners of one cube, padded, through the given pose.
     */
    private static void measure(Matrix4f pose, ModelPart.Cube cube) {
        for (int corner = 0; corner < 8; corner++) {
            // Each side is padded by 1.1 model pixels. Bit 0 of corner picks x, bit 1 y and bit 2
            // z, covering all eight corners.
            final float x = (corner & 1) == 0 ? cube.minX - 0.55F * 2 : cube.maxX + 0.55F * 2;
            final float y = (corner & 2) == 0 ? cube.minY - 0.55F * 2 : cube.maxY + 0.55F * 2;
            final float z = (corner & 4) == 0 ? cube.minZ - 0.55F * 2 : cube.maxZ + 0.55F * 2;
            // Cube coordinates are in model pixels, sixteen to a unit.
            pose.transformPosition(x / 16, y / 16, z / 16, CORNER);

            grow(
                (float) (anchorX + CORNER.x()), (float) (anchorY + CORNER.y()),
                (float) (anchorX + CORNER.x()), (float) (anchorY + CORNER.y())
            );
        }
    }

    private static void grow(float left, float top, float right, float bottom) {
        boxLeft = Math.min(boxLeft, left);
        boxTop = Math.min(boxTop, top);
        boxRight = Math.max(boxRight, right);
        boxBottom = Math.max(boxBottom, bottom);
    }

    /** Adds a box to the bounds kept since {@link #resetBounds}. */
    private static void bound(float left, float top, float right, float bottom) {
        if (!bounded) {
            boundLeft = left;
            boundTop = top;
            boundRight = right;
            boundBottom = bottom;
            bounded = true;
        } else {
            boundLeft = Math.min(boundLeft, left);
            boundTop = Math.min(boundTop, top);
            boundRight = Math.max(boundRight, right);
            boundBottom = Math.max(boundBottom, bottom);
        }
    }

    /**
     * Resets the model and poses it between the still glide and the full soar, with this frame's sway added.
     */
    private static void pose(PlayerModel<AbstractClientPlayer> player, FlyerPlan.Frame frame, double seconds) {
        final float soar = (float) frame.soar();

        // The models are shared across frames, so every pose starts from the reset state.
        player.young = false;
        player.riding = player.crouching = false;
        player.attackTime = 0;
        player.head.resetPose();
        player.hat.resetPose();
        player.body.resetPose();
        player.rightArm.resetPose();
        player.leftArm.resetPose();
        player.rightLeg.resetPose();
        player.leftLeg.resetPose();

        /* The sway weakens as the flyer soars. */
        Arrays.fill(ADD, 0F);
        final double ticks = seconds * 20;
        // Sway strength falls from 1 at no soar to 0.35 at full soar.
        final float hover = (float) (0.35 + 0.65 * (1 - soar));
        // The breath repeats every 64 ticks, 3.2 seconds.
        final float breath = (float) Math.sin(ticks * Math.PI * 2 / 64) * hover;
        FlightPose.sway((float) ticks, breath, hover, ADD);

        // Each limb takes three channels, x, y and z rotation, from the given index.
        limb(player.rightArm, 10, soar);
        limb(player.leftArm, 13, soar);
        limb(player.rightLeg, 16, soar);
        limb(player.leftLeg, 19, soar);
        player.head.xRot = BearerPose.headPitch(0, (float) frame.lean(), ADD[8], soar);
        player.hat.copyFrom(player.head);
        player.jacket.copyFrom(player.body);
        player.rightSleeve.copyFrom(player.rightArm);
        player.leftSleeve.copyFrom(player.leftArm);
        player.rightPants.copyFrom(player.rightLeg);
        player.leftPants.copyFrom(player.leftLeg);
    }

    private static void limb(ModelPart part, int limb, float soar) {
        part.xRot = channel(limb, soar);
        part.yRot = channel(limb + 1, soar);
        part.zRot = channel(limb + 2, soar);
    }

    private static float channel(int channel, float soar) {
        // With STILL 0.2, SOARING 1.0 and soar 0.5 this gives 0.6 plus this frame's sway.
        return STILL[channel] + soar * (SOARING[channel] - STILL[channel]) + ADD[channel];
    }

    /**
     * Shows the skin layers the player's options enable, then lets the suit cover what it hides.
     */
    private static void layers(
        PlayerModel<AbstractClientPlayer> player, Options options, @Nullable SuitVisuals.Look look, boolean maskHead
    ) {
        player.setAllVisible(true);
        player.hat.visible = options.isModelPartEnabled(PlayerModelPart.HAT);
        player.jacket.visible = options.isModelPartEnabled(PlayerModelPart.JACKET);
        player.leftSleeve.visible = options.isModelPartEnabled(PlayerModelPart.LEFT_SLEEVE);
        player.rightSleeve.visible = options.isModelPartEnabled(PlayerModelPart.RIGHT_SLEEVE);
        player.leftPants.visible = options.isModelPartEnabled(PlayerModelPart.LEFT_PANTS_LEG);
        player.rightPants.visible = options.isModelPartEnabled(PlayerModelPart.RIGHT_PANTS_LEG);

        // While an old suit is still worn the skin stays fully covered, whatever the new suit has
        // made.
        if (look != null) SuitVisuals.coverSkin(player, oldSuit != null ? WHOLE : look, maskHead);
        // Records the player's hat option before the sweep hides the flat hat, so the swept hat
        // follows it.
        hatShown = player.hat.visible;
        /* While the hat is swept, the flat hat stands down. */
        if (hatSide != null) player.hat.visible = false;
    }

    /** How much of the suit is made in this phase, or {@code null} when bare. */
    private static @Nullable SuitVisuals.Look look(FlyerPlan.Moment moment, boolean ringLeft) {
        return switch (moment.phase()) {
            case BARE -> null;
            // WORN uses the top of the same 0 to 30 range that changes scale their progress into.
            case FORMING, SWAPPING -> SuitVisuals.lookAt(moment.progress() * 30, true, ringLeft, LOOK);
            case WORN -> SuitVisuals.lookAt(30, true, ringLeft, LOOK);
        };
    }

    /**
     * A three-second pulse in four steps from 0.82 to 0.98, raised toward 1 in the middle of a ring change.
     */
    static float glow(double seconds, float blend) {
        // wave runs 0 to 1 over three seconds; the min keeps wave exactly 1 from making step 4.
        final double wave = 0.5 + 0.5 * Math.sin(Math.PI * 2 * seconds / 3);
        final int step = Math.min(3, (int) (wave * 4));
        // The steps are 0.82, about 0.873, about 0.927 and 0.98.
        final float peak = 0.82F + 0.16F * step / 3;

        // Halfway through a ring change the glow reaches 1.
        return peak + (1 - peak) * halfway(blend);
    }

    /**
     * Loads the next light's suit design, mask and ring texture once, while the flyer is wearing or bare.
     */
    private static void prepare(Minecraft minecraft, List<Spectrum> worn, FlyerPlan.Moment moment, boolean slim) {
        final boolean quiet = moment.phase() == FlyerPlan.Phase.WORN || moment.phase() == FlyerPlan.Phase.BARE;
        // Loading waits for a quiet phase and happens once per next light and model shape;
        // switching to slim loads it again.
        if (!quiet || moment.next() < 0) return;
        if (prepared == moment.next() && preparedSlim == slim) return;

        final var next = worn.get(moment.next());
        SuitModel.design(next, SuitStyle.V4, slim);
        SuitVisuals.masked(next, SuitStyle.V4, slim);
        minecraft.getTextureManager().getTexture(RingRenderer.ringTexture(next));
        prepared = moment.next();
        preparedSlim = slim;
    }

    /**
     * Spawns bits from the suit's edges for every bit tick crossed since the last frame while the suit changes.
     * A first frame, a step back in time or a gap over a second drops all bits instead.
     */
    private static void spawn(double seconds, FlyerPlan.Frame frame, FlyerPlan.Moment moment, float lens, boolean ringLeft) {
        // lastSeconds is kept on reset, so the next frame counts ticks from here.
        if (Double.isNaN(lastSeconds) || seconds < lastSeconds || seconds - lastSeconds > 1) {
            bitCount = 0;
            bitNext = 0;
            lastSeconds = seconds;

            return;
        }

        // Bit ticks are 0.05 s apart; this frame covers every tick after the last frame's up to
        // now. From 1.02 s to 1.13 s that is first 21 and last 22, so two ticks.
        final long first = (long) Math.floor(lastSeconds / BIT_TICK) + 1, last = (long) Math.floor(seconds / BIT_TICK);
        lastSeconds = seconds;
        final boolean formed = moment.phase() == FlyerPlan.Phase.FORMING || moment.phase() == FlyerPlan.Phase.SWAPPING;
        if (!formed || last < first) return;

        /* Only the latest few ticks are caught up after a stall. */
        final long earliest = Math.max(first, last - MOST_TICKS + 1);
        /* The ring hand sheds two forming bits per tick instead of one. */
        final SuitVisuals.Part hand = ringLeft ? SuitVisuals.Part.LEFT_ARM : SuitVisuals.Part.RIGHT_ARM;
        /* Bit speeds scale with the frame's share of the near scale. */
        final double share = frame.scale() / room.nearScale();
        for (long tick = earliest; tick <= last; tick++) {
            for (var part : PARTS) {
                final int k = part.ordinal() * 3;
                if (Float.isNaN(EDGES[k])) continue; // this part has no edge this frame
                // The ring hand's part sheds two forming bits per tick, every other part one.
                final int many = part != hand ? 1 : 2;
                for (int bit = 0; bit < many; bit++) {
                    // Salts run four per part: 0 and 1 for forming bits, 3 for the shed bit. No
                    // two bits of one tick share a salt, so each gets its own scatter.
                    bear(tick, part.ordinal() * 4 + bit, k, frame, moment.light(), true, lens, share);
                }
                /* The old suit sheds one bit per part, salted apart from the forming ones. */
                if (moment.old() >= 0) bear(tick, part.ordinal() * 4 + 3, k, frame, moment.old(), false, lens, share);
            }
        }
    }

    /**
     * Takes the next slot (overwriting the oldest bit) for a bit at edge {@code k}, flung away from the anchor.
     */
    private static void bear(
        long moment, int salt, int k, FlyerPlan.Frame frame, int light,
        boolean forming, float lens, double share
    ) {
        final int slot = bitNext;
        // The pool is a ring: once 192 bits exist, each new one overwrites the oldest. bitCount
        // stops at POOL, and bitNext is always reset together with it, so slots 0 to bitCount-1
        // are exactly the filled ones.
        bitNext = (bitNext + 1) % POOL;
        bitCount = Math.min(POOL, bitCount + 1);

        final double x = frame.x() + EDGES[k] + (hash(moment, salt, 1) - 0.5) * SPREAD * frame.scale();
        final double y = frame.y() + EDGES[k + 1] + (hash(moment, salt, 2) - 0.5) * SPREAD * frame.scale();
        final double outX = x - frame.x(), outY = y - frame.y();
        // A bit exactly on the anchor has no outward direction, so it gets a random angle on the
        // full circle. Otherwise it heads away from the anchor, turned at most 0.6 radians either
        // way.
        final double outward = Math.hypot(outX, outY) < 1e-6 ? hash(moment, salt, 3) * Math.PI * 2 : Math.atan2(outY, outX) + (hash(moment, salt, 3) - 0.5) * TURN_SPREAD;
        // Forming bits move at 10 to 16, shed bits at 4 to 8, both times the frame's share of the
        // near scale.
        final double speed = (forming ? 10 + 6 * hash(moment, salt, 4) : 4 + 4 * hash(moment, salt, 4)) * share;

        BIT_X[slot] = x;
        BIT_Y[slot] = y;
        // Shifted one unit in depth from its edge, as the halo is from the signet.
        BIT_Z[slot] = frame.z() + lens + EDGES[k + 2] + 1;
        BIT_VX[slot] = Math.cos(outward) * speed;
        BIT_VY[slot] = Math.sin(outward) * speed;
        // Born at the tick's own time, not the frame's, so a caught-up tick's bit already has some
        // age when first drawn.
        BIT_BORN[slot] = moment * BIT_TICK;
        // Forming bits live 0.35 to 0.6 seconds, shed bits 0.6 to 1.0.
        BIT_LIFE[slot] = forming ? 0.35 + 0.25 * hash(moment, salt, 5) : 0.6 + 0.4 * hash(moment, salt, 5);
        BIT_LIGHT[slot] = light;
        BIT_FORMING[slot] = forming;
    }

    /**
     * Draws the trail, the bits and the signet's halo as single pixels, depth-tested against the flyer.
     */
    private static void pixels(FlyerPlan.Frame frame, FlyerPlan.Moment moment, List<Spectrum> worn, double seconds, float lens) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        bitsDrawn = 0;
        /* Bright lights add their colour; dark lights blend normally. */
        for (final boolean dark : BRIGHT_THEN_DARK) {
            if (dark) RenderSystem.defaultBlendFunc();
            else RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

            final var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            trail(builder, dark, frame, moment, worn, seconds);
            bits(builder, dark, worn, seconds);
            if (ring != null && oldRing != null) {
                halo(builder, dark, frame.x() + GEM.x(), frame.y() + GEM.y(), frame.z() + lens + GEM.z() + 1);
            }

            PlanetPainter.draw(builder);
        }

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * The trail behind the flyer: its path over the last steps, drawn newest first, each pixel in the colour of
     * the ring worn at that moment and thinning with age.
     */
    private static void trail(
        BufferBuilder builder, boolean dark, FlyerPlan.Frame frame, FlyerPlan.Moment moment,
        List<Spectrum> worn, double seconds
    ) {
        if (worn.isEmpty()) return;

        // Only near, large frames widen the trail's young steps.
        final boolean wide = frame.scale() > NEAR_SHARE * room.nearScale();
        FlyerPlan.tail(room, seconds, worn.size(), LIVE);
        double newerX = LIVE[0], newerY = LIVE[1], newerZ = LIVE[2], newerTime = seconds;
        int newerFrom = FlyerPlan.ringBefore(moment), newerTo = moment.ring();
        double newerBlend = FlyerPlan.trailBlend(moment);

        // Step index of the newest trail point; steps are 0.02 seconds apart.
        final long newest = (long) Math.floor(seconds / 0.02);
        /* 0.9 seconds of steps, 0.02 seconds apart. */
        final int points = 45;
        /* Start the pixel dedupe afresh for this trail. */
        lastTop = Double.NaN;
        lastLeft = Double.NaN;

        for (int back = 0; back <= points; back++) {
            final long point = newest - back;
            // One trail needs 46 steps and the buffer holds 64, so no step of this trail evicts
            // another. MOMENTS must stay above points + 1.
            final int slot = cached(point, worn.size());
            final double olderTime = point * 0.02;

            // The first segment starts at the live position; each later one starts where the
            // previous one ended.
            segment(builder, dark, worn, newerFrom, newerTo, newerBlend, slot, newerX, newerY, newerZ, newerTime, olderTime, seconds, point + 1, wide);
            newerX = TRAIL_X[slot];
            newerY = TRAIL_Y[slot];
            newerZ = TRAIL_Z[slot];
            newerTime = olderTime;
            newerFrom = TRAIL_FROM[slot];
            newerTo = TRAIL_TO[slot];
            newerBlend = TRAIL_BLEND[slot];
        }
    }

    private static void segment(
        BufferBuilder builder, boolean dark, List<Spectrum> worn, int newerFrom, int newerTo,
        double newerBlend, int older,
        double startX, double startY, double startZ, double startTime, double endTime, double seconds,
        long moment, boolean wide
    ) {
        final double endX = TRAIL_X[older], endY = TRAIL_Y[older], endZ = TRAIL_Z[older];
        final double dx = endX - startX, dy = endY - startY;
        /* About one step per pixel, and at least one. */
        final int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy)));
        final boolean flat = Math.abs(dx) >= Math.abs(dy);

        for (int step = 0; step < steps; step++) {
            final double along = (double) step / steps;
            final double age = seconds - (startTime + (endTime - startTime) * along);
            if (age < 0 || age > 0.9) continue;

            final double x = FlyerPlan.pixel(startX + dx * along, guiScale);
            final double y = FlyerPlan.pixel(startY + dy * along, guiScale);
            // Consecutive steps landing on the same pixel draw it once.
            if (x == lastLeft && y == lastTop) continue;
            lastLeft = x;
            lastTop = y;

            /* The newer half of a segment takes the newer end's rings, the older half the older end's. */
            final boolean newer = along < 0.5;
            final int from = newer ? newerFrom : TRAIL_FROM[older];
            final int to = newer ? newerTo : TRAIL_TO[older];
            final double blend = newer ? newerBlend : TRAIL_BLEND[older];
            // An index below zero means no ring at that moment, so nothing is drawn.
            if (from < 0 || to < 0) continue;
            // The same moment and step always hash alike, so both passes pick the same light and
            // each pixel is drawn in exactly one pass.
            final var light = worn.get(hash(moment, step, 11) < blend ? to : from);
            // Pixels drop out more as they age: at 0.45 seconds about 35% are skipped, and at 0.9
            // all are.
            if (hash(moment, step, 7) < Math.pow(age / 0.9, 1.5) || light.dark() != dark) continue;

            // Under 0.08 s hot, under 0.3 primary, under 0.6 secondary, else shadow.
            final int band = age < AGES[0] ? 0 : age < AGES[1] ? 1 : age < AGES[2] ? 2 : 3;
            final int colour = tone(light.palette(), band);
            final double z = startZ + (endZ - startZ) * along;

            square(builder, x, y, z, colour, TRAIL_ALPHAS[band]);
            if (wide && age < YOUNG) {
                // A mostly flat step is thickened downward and a steep one to the right, across
                // the direction of travel.
                square(builder, flat ? x : x + 1, flat ? y + 1 : y, z, colour, TRAIL_ALPHAS[band]);
            }
        }
    }

    /** The trail point and rings for a step, computed once and kept in the past-positions buffer. */
    private static int cached(long moment, int count) {
        // floorMod keeps the slot in 0 to 63 even for negative step indices.
        final int slot = (int) Math.floorMod(moment, MOMENTS);

        // Long.MIN_VALUE never matches a real step, so a blank slot is always computed.
        if (TRAIL_MOMENT[slot] != moment) {
            final double seconds = moment * 0.02;
            FlyerPlan.tail(room, seconds, count, POINT);
            TRAIL_X[slot] = POINT[0];
            TRAIL_Y[slot] = POINT[1];
            TRAIL_Z[slot] = POINT[2];
            final var pose = FlyerPlan.moment(seconds, count);
            TRAIL_FROM[slot] = FlyerPlan.ringBefore(pose);
            TRAIL_TO[slot] = pose.ring();
            TRAIL_BLEND[slot] = FlyerPlan.trailBlend(pose);
            TRAIL_MOMENT[slot] = moment;
        }

        return slot;
    }

    /**
     * Draws the living bits of this pass's kind that stay inside the room's margin, darkening as they age.
     */
    private static void bits(BufferBuilder builder, boolean dark, List<Spectrum> worn, double seconds) {
        for (int slot = 0; slot < bitCount; slot++) {
            final double age = seconds - BIT_BORN[slot];
            // Bits whose light index lies outside the list are skipped.
            if (age < 0 || age >= BIT_LIFE[slot] || BIT_LIGHT[slot] < 0 || BIT_LIGHT[slot] >= worn.size()) continue;

            final var light = worn.get(BIT_LIGHT[slot]);
            if (light.dark() != dark) continue;

            final double x = FlyerPlan.pixel(BIT_X[slot] + BIT_VX[slot] * age, guiScale);
            final double y = FlyerPlan.pixel(BIT_Y[slot] + BIT_VY[slot] * age, guiScale);

            /* Bits outside the room's four-pixel margin are not drawn. */
            if (x < 4 || x + 1 > room.width() - 4 || y < room.top() + 4 || y + 1 > room.bottom() - 4) continue;

            // The bit's life in thirds, 0 to 2; the min guards rounding at its end.
            final int third = Math.min(2, (int) (3 * age / BIT_LIFE[slot]));
            final boolean formed = BIT_FORMING[slot];

            square(
                builder, x, y, BIT_Z[slot],
                /* Shed bits start one tone darker than forming ones. */
                tone(light.palette(), formed ? third : third + 1),
                formed ? FORMING_ALPHAS[third] : SHED_ALPHAS[third]
            );
            bitsDrawn++;
        }
    }

    /**
     * The signet's halo: a centre pixel, a ring of four around it, and during a ring change a second ring of
     * four further out. Each ring switches from the old ring's colours to the new one's at its own blend.
     */
    private static void halo(BufferBuilder builder, boolean dark, double centreX, double centreY, double centreZ) {
        final double left = FlyerPlan.pixel(centreX, guiScale);
        final double top = FlyerPlan.pixel(centreY, guiScale);

        // Each ring of the halo switches at its own blend: the centre at 0.25, the inner four at
        // 0.5, the outer four at 0.75.
        haloPixel(builder, dark, left, top, centreZ, 0, 1);
        for (final var at : AROUND) haloPixel(builder, dark, left + at[0], top + at[1], centreZ, 1, 1);

        // The outer ring shows only during a change, strongest halfway.
        final float flare = halfway(ringBlend);
        if (flare > 0) {
            for (final var at : AROUND) haloPixel(builder, dark, left + 2 * at[0], top + 2 * at[1], centreZ, 2, flare);
        }
    }

    private static void haloPixel(BufferBuilder builder, boolean dark, double left, double top, double z, int out, float strength) {
        final var light = ringBlend >= HALO_TURNS[out] ? ring : oldRing;
        if (light == null || light.dark() != dark) return;

        final var palette = light.palette();
        // Bright rings show hot at the centre and primary around it; dark rings primary and
        // secondary.
        final int colour = out == 0 ? (dark ? palette.primary() : palette.hot()) : (dark ? palette.secondary() : palette.primary());
        square(builder, left, top, z, colour, HALO_ALPHAS[out] * strength);
    }

    /** Zero at either end of a change, peaking at one halfway through. */
    static float halfway(float blend) {
        // Blend 0.5 gives 1; blend 0.25 gives about 0.71.
        return blend <= 0 || blend >= 1 ? 0 : (float) Math.sin(Math.PI * blend);
    }

    /** One pixel, also grown into this frame's box. */
    private static void square(BufferBuilder builder, double x, double y, double z, int colour, float alpha) {
        PAINTER.square(builder, x, y, z, 1, colour, alpha);
        grow((float) x, (float) y, (float) x + 1, (float) y + 1);
    }

    /** Four tones from one palette, hot to shadow. */
    private static int tone(Spectrum.Palette palette, int band) {
        return switch (band) {
            case 0 -> palette.hot();
            case 1 -> palette.primary();
            case 2 -> palette.secondary();
            default -> palette.shadow();
        };
    }

    /** Stateless hash to [0,1), so the same inputs always give the same dither. */
    static double hash(long moment, int part, int salt) {
        // Each input has its own odd multiplier, so swapping moment, part and salt gives different
        // values. Overflow wraps, as Java long arithmetic does.
        long state = moment * 0x9E3779B97F4A7C15L + part * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;

        state ^= state >>> 33;
        state *= 0xFF51_AFD7_ED55_8CCDL;
        state ^= state >>> 33;
        state *= 0xC4CE_B9FE_1A85_EC75L;
        state ^= state >>> 33;

        // The top 53 bits fill a double's mantissa exactly, giving an even spread over [0, 1) that
        // never reaches 1.
        return (state >>> 11) * (1D / (1L << 53));
    }

    private static String name(@Nullable Spectrum light) {
        return light == null ? "none" : light.name();
    }

    /** A new room or light count: drops the trail cache and the bits. */
    private static void forget(FlyerPlan.Room here, int count) {
        Arrays.fill(TRAIL_MOMENT, Long.MIN_VALUE);
        bitCount = bitNext = 0;
        lastSeconds = Double.NaN;
        cachedRoom = here;
        cachedCount = count;
    }

    private static @Nullable Supplier<PlayerSkin> skins;

    /** The test skin if one is set, else the player's own skin. */
    private static PlayerSkin skin(Minecraft minecraft) {
        if (testSkin != null) return testSkin;

        // The supplier is looked up once and kept; later frames read whatever it supplies then.
        if (skins == null) skins = minecraft.getSkinManager().lookupInsecure(minecraft.getGameProfile());
        return skins.get();
    }

    private static PlayerModel<AbstractClientPlayer> model(Minecraft minecraft, boolean slim) {
        if (slim) {
            if (slimModel == null) {
                slimModel = new PlayerModel<>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
            }
            return slimModel;
        }

        if (wideModel == null) {
            wideModel = new PlayerModel<>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        }

        return wideModel;
    }

    private static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            bytes = new ByteBufferBuilder(0x20000);
            buffers = MultiBufferSource.immediate(bytes);
        }
        return buffers;
    }

    /**
     * The lights the flyer wears, in plan order, limited to those whose art the loaded resources carry.
     */
    private static List<Spectrum> lights() {
        if (lights == null) {
            // The list is built once; art checks and the order do not follow later resource
            // changes.
            final var names = FlyerPlan.order(Edition.lights(), TitleFlyer::hasArt);
            lights = names.stream().map(GLRegistries::byName).toList();
            order = names;
        }

        return lights;
    }

    /** Whether the light has its ring texture and a suit texture, its own or a borrowed one. */
    static boolean hasArt(String light) {
        final var pack = Minecraft.getInstance().getResourceManager();

        // A light without its ring texture is never worn.
        if (pack.getResource(CreateLanterns.id("textures/entity/power_ring_" + light + ".png")).isEmpty()) return false;
        if (pack.getResource(suit(light)).isPresent()) return true;

        // Without its own suit texture a light still counts when the light it borrows from has
        // one.
        final var borrowed = SuitStandIn.borrows(light);
        return borrowed != null && pack.getResource(suit(borrowed)).isPresent();
    }

    private static ResourceLocation suit(String light) {
        return CreateLanterns.id("textures/entity/hardlight_suit_v4_" + light + ".png");
    }

    private static void fail(Throwable failure) {
        // Set first, so the flyer stays off even if the teardown below fails.
        failed = true;
        CreateLanterns.LOGGER.warn("The title screen's flyer could not be drawn ({}). The stars show without it.", failure.toString());

        /* Puts the render state back as far as it can. */
        try {
            if (lensPushed) {
                RenderSystem.getModelViewStack().popMatrix();
                lensPushed = false;
                RenderSystem.applyModelViewMatrix();
            }
            // Drops any batch left half built by the failed frame.
            Tesselator.getInstance().clear();
            FlyerAura.release();

            if (bytes != null) bytes.close();
            RenderSystem.depthMask(true);
            RenderSystem.clear(GL30C.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            Lighting.setupFor3DItems();
            RenderSystem.setShaderFogStart(keptFog);
        } catch (final RuntimeException | LinkageError teardown) {
            CreateLanterns.LOGGER.debug("Putting the title screen back after the flyer failed also failed", teardown);
        } finally {
            // Closed buffers are never handed out again.
            buffers = null;
            bytes = null;
        }
    }

    /** Frames the flyer actually drew. */
    public static long drawnFrames() {
        return drawnFrames;
    }

    /** Whether the flyer has failed; it stays off for the rest of the run. */
    public static boolean failed() {
        return failed;
    }

    /** What was drawn last, or {@code null} before anything was. */
    public static @Nullable Shown shown() {
        return shown;
    }

    /**
     * {@code [left, top, right, bottom]} of everything drawn since {@link #resetBounds}, or {@code null} when
     * nothing was.
     */
    public static float @Nullable [] bounds() {
        // A new array, so callers cannot change the kept bounds.
        return bounded ? new float[] { boundLeft, boundTop, boundRight, boundBottom } : null;
    }

    /**
     * {@code [left, top, right, bottom]} of the aura the last frame drew, or {@code null} when it drew none.
     */
    public static float @Nullable [] auraBox() {
        return auraDrawn ? AURA_BOX.clone() : null;
    }

    /**
     * {@code [x, y]} of the last drawn signet's window pixel, or {@code [NaN, NaN]} while no ring is worn.
     */
    public static float[] signet() {
        return new float[] { signetX, signetY };
    }

    /** Starts the bounds afresh with the next drawn frame. */
    public static void resetBounds() {
        bounded = false;
    }

    /** Bits drawn on the last frame. */
    public static int bits() {
        return bitsDrawn;
    }

    /** The names of the lights the flyer wears, in order; empty before the first frame. */
    public static List<String> order() {
        return order == null ? List.of() : order;
    }

    /** Sets the skin to show instead of the player's; {@code null} restores the player's own. */
    public static void testSkin(@Nullable PlayerSkin skin) {
        testSkin = skin;
    }
}
