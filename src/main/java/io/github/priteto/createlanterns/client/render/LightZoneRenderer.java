package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingBeams;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightZone;
import io.github.priteto.createlanterns.ring.LightZone.Kind;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the five kinds of light zone.
 * <p>
 * <h3>Smooth mode</h3> - the zone's geometry: rings, walls and domes, with an ink ring under
 * the cage and sanctuary so they read on a bright day.
 * <p>
 * <h3>Pixel mode</h3> - no geometry is drawn here; the zone shows only through the particles it
 * sheds, which are shed once per game tick in either mode.
 */

public class LightZoneRenderer extends EntityRenderer<LightZone> {
    /** Cage: ticks for the cage to fall into place. */
    static final float CAGE_FALL_TICKS = 5f;
    /** Rise, spread: ticks to grow to full radius. */
    static final float RISE_TICKS = 8f;
    static final float SPREAD_TICKS = 16f;
    /** Ticks to fade out of existence at the end of the zone's life. */
    static final float ZONE_FADE_TICKS = 20f;

    // ==== cage - the wire work ========================================================================

    /** Bars stood around the lower ring. */
    private static final int BARS = 14;
    /** Where the bars meet the ring, as a fraction of the cage's height. */
    static final float SHOULDER = 0.80f;
    /** How far above its place the cage starts its fall. */
    static final float CAGE_DROP = 4f;
    static final float CAGE_HEIGHT = 3.5f;

    /** The bar billboards' half-widths (metres). */
    static final float LOW_BAR = 0.07f;
    static final float HIGH_BAR = 0.06f;

    // ==== spread - the dome ======================================================================

    /** Latitude rings and longitude panels of the dome's surface. */
    static final int DOME_RINGS = 6;
    static final int DOME_PANELS = 18;
    /** How far the night dome's texture is pulled in from the quad edges, in uv. */
    private static final float NIGHT_INSET = 0.20f;
    private static final int NIGHT_SHELLS = 2;

    /** Small logos floating inside the red ring. */
    static final int FLOATERS = 7;
    /** Small logos stood around the red ring's edge. */
    static final int LOGOS = 12;

    /** The red ring's colours. */
    static final int XBOX_RED = 14683148;
    static final int XBOX_HOT = 16732208;
    static final int XBOX_GLOW = 13111304;

    /** The xbox logo: rims and curves, as fractions of the ring radius. */
    private static final float LINE_OVERLAP = 0.35f;
    static final float LOGO_THICK = 1.6f;
    static final float RING_OF_LIGHT_GAP = 0.06f; // radians left open at each end of a quarter arc
    static final float LOGO_CAP = 1.0908308f;
    static final float LOGO_SIDE = 0.8901179f;
    static final float LOGO_POINT = 0.655f;
    static final float LOGO_APEX = 0.361f;
    static final float LOGO_CORNER_U = 0.172f, LOGO_CORNER_V = 0.529f; // cap/wing hinges
    static final float LOGO_INNER_U = 0.618f, LOGO_INNER_V = 0.12f;    // the inner limbs' inward corner
    static final float LOGO_ARCH_U = 0.53f, LOGO_ARCH_V = -0.19f;      // the central arch's vertex
    static final float LOGO_FOOT_IN_U = 0.766f, LOGO_FOOT_IN_V = -0.643f;
    static final float LOGO_FOOT_OUT_U = 0.695f, LOGO_FOOT_OUT_V = -0.719f;

    // ==== shaft sounds per tick =========================================================================

    /** How many beams may be heard landing in the same tick. */
    private static final int MOST_SHAFT_SOUNDS = 3;
    private static final float SHAFT_HEARD = 32f;
    private static final float SHAFT_VOLUME = 0.5f;
    private static final float SHAFT_PITCH = 1.5f;
    private static final float SHAFT_PITCH_SPREAD = 0.4f;
    /**
     * -1 matches no game tick, so the first landing starts a fresh count.
     */
    private static long shaftTick = -1;
    private static int shaftSounds;
    // ---------------------------------------------------------

    /** Zones drawn in smooth mode, per kind: this frame so far, and the last whole frame. */
    private static final int[] DRAWING = new int[Kind.values().length];
    private static final int[] DRAWN = new int[Kind.values().length];

    /**
     * The last game tick each live zone shed for, so a zone sheds once per tick however many
     * frames are drawn in it.
     */
    private final Map<LightZone, Integer> lastShedTick = new WeakHashMap<>();

    public LightZoneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(LightZone entity, Frustum frustum, double camX, double camY, double camZ) {
        return entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ))
                && frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(LightZone zone, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // Game ticks since the zone's start plus the frame's fraction of a tick, so motion stays
        // smooth between ticks.
        float age = (level.getGameTime() - zone.start()) + partialTick;
        float left = zone.life() - age;
        // Checked before anything else, so a spent zone neither draws nor sheds.
        if (left <= 0) return;    // the zone's life is over

        Spectrum light = zone.light();
        boolean glowy = light.dark();

        // the zone's origin, in the pose's (camera-relative) space
        Vector3f local = poseStack.last().pose().transformPosition(new Vector3f());
        // The pose's translation to the zone, i.e. the zone's origin relative to the camera.
        // Geometry is built from this point, while the shed methods work from zone.position() in
        // world space, so the two must not be mixed.
        Vec3 world = new Vec3(local.x(), local.y(), local.z());

        // shed particles only once per game tick
        boolean ticked = lastShedTick.getOrDefault(zone, -1) != zone.tickCount;
        // getOrDefault gives -1 for a zone not yet seen, so its first frame always sheds. The weak
        // keys let entries for zones no longer referenced drop out without being removed here.
        if (ticked) lastShedTick.put(zone, zone.tickCount);

        // ---- geometry ----------------------------------------------------------
        // Smooth mode only; pixel mode shows the zone through its particles.

        if (!PixelArt.on()) {
            switch (zone.kind()) {
                case CAGE -> cage(zone, buffer, world, light, glowy, age, left);
                case SANCTUARY -> sanctuary(zone, buffer, world, light, glowy, age, left);
                case NIGHT, DAY -> dome(zone, buffer, world, light, glowy, age, left);
                case RED_RING -> redRing(zone, buffer, world, age, left);
            }
            // This is counted even when the kind's method returns early because nothing shows yet.
            // drawnSmooth therefore counts zones handed to smooth mode, not zones that laid down
            // geometry.
            DRAWING[zone.kind().ordinal()]++;
        }

        // ---- particles ---------------------------------------------------------
        // Only when the zone advanced a tick, and not with minimal particles.

        if (ticked && !Fx.isMinimalParticles()) {
            // Pixel is switched on only for the shed. The finally switches it off, along with
            // dark, even if a shed method throws.
            Fx.pixel(true);
            try {
                switch (zone.kind()) {
                    case CAGE -> cageShed(zone, light, age, left);
                    case SANCTUARY -> sanctuaryShed(zone, light, age, left);
                    case NIGHT, DAY -> domeShed(zone, light, age, left);
                    case RED_RING -> redRingShed(zone, light, age, left);
                }
            } finally {
                //left with the zone, it colours every quad after it
                Fx.pixel(false);
                Fx.dark(false);
            }
        }

        super.render(zone, yaw, partialTick, poseStack, buffer, packedLight);
    }

    // Smooth mode
    private void cage(LightZone zone, MultiBufferSource buffer, Vec3 base, Spectrum light, boolean dark,
                      float age, float left) {
        float shown = cageShown(age, left);
        if (shown <= 0.01f) return;

        // drop shrinks to 0 as fall reaches 1, and the cage rests at its place.
        float fall = Ease.inCubic(Ease.clamp01(age / CAGE_FALL_TICKS));
        float r = zone.radius();
        float drop = CAGE_DROP * (1 - fall);

        Spectrum.Palette palette = light.light();
        int rgb = palette.primary();
        int hot = palette.hot();
        BeamRenderer.Colours colours = BeamRenderer.Colours.of(light);
        Vec3 feet = base.add(0, drop, 0);
        // 0.8 of 3.5: the middle ring sits 2.8 above the feet, where the bars bend.
        float up = SHOULDER * CAGE_HEIGHT;
        // cageBars and cageShed use the same phase, so rings, bars and sparks share one rotation.
        // The three formulas must stay equal.
        float phase = zone.getId() * 0.37f;

        // The ink rings go down before the glowing rings at the same places, so the glow lies over
        // them.
        VertexConsumer outline = PackLight.buffer(buffer, GLRenderTypes.fx(true));
        inkRing(outline, feet.add(0, 0.05, 0), r, 0.22f, colours, 0.8f * shown);
        inkRing(outline, feet.add(0, up, 0), r, 0.18f, colours, 0.7f * shown);
        // The top ring is at 0.3 of the radius, the same as the crown in cageBars, so the upper
        // bars end on it.
        inkRing(outline, feet.add(0, CAGE_HEIGHT, 0), r * 0.30f, 0.16f, colours, 0.7f * shown);

        VertexConsumer consumer = PackLight.buffer(buffer, GLRenderTypes.fx(dark));
        ring(consumer, feet.add(0, 0.05, 0), r, 0.22f, hot, 0.8f * shown);
        ring(consumer, feet.add(0, up, 0), r, 0.18f, rgb, 0.7f * shown);
        ring(consumer, feet.add(0, CAGE_HEIGHT, 0), r * 0.30f, 0.16f, hot, 0.7f * shown);
    }

    // Particles
    private void cageShed(LightZone zone, Spectrum light, float age, float left) {
        if (cageShown(age, left) <= 0.01f) return;
        // A spark on about one tick in three.
        if (Fx.random().nextInt(3) != 0) return;

        RandomSource random = Fx.random();
        float r = zone.radius();
        float phase = zone.getId() * 0.37f;

        // A spark from a random bar, somewhere below its shoulder
        float angle = phase + random.nextInt(BARS) * Mth.TWO_PI / BARS;
        Vec3 point = zone.position()
                .add(Mth.cos(angle) * r, random.nextDouble() * CAGE_HEIGHT * SHOULDER, Mth.sin(angle) * r);

        Fx.light(light);
        Fx.spark(point,
                new Vec3(Mth.cos(angle) * 0.05, 0.06, Mth.sin(angle) * 0.05), 8, 0.035f,
                light.light().hot(), 0.9f).gravity(0.02f).drag(0.90f);
    }

    /**
     * Per-frame roll-over of the draw counts: the finished frame's counts become what
     * {@link #drawnSmooth} reports, and counting starts again from zero.
     */
    public static void nextFrame() {
        // Must be called once per frame. Until then, drawnSmooth reports the frame before.
        System.arraycopy(DRAWING, 0, DRAWN, 0, DRAWN.length);
        Arrays.fill(DRAWING, 0);
    }

    public static int drawnSmooth(Kind kind) {
        return DRAWN[kind.ordinal()];
    }

    /**
     * The cage's bars as they stand at the given age, from the zone's own position.
     */

    public record Bar(Vec3 from, Vec3 to, float half) {}

    public static List<Bar> cageBars(LightZone zone, float age) {
        float fall = Ease.inCubic(Ease.clamp01(age / CAGE_FALL_TICKS));
        float r = zone.radius();
        float drop = CAGE_DROP * (1 - fall);
        float up = SHOULDER * CAGE_HEIGHT;
        float phase = zone.getId() * 0.37f;
        Vec3 feet = zone.position().add(0, drop, 0);

        // Two bars per post: foot to shoulder, then shoulder to crown.
        List<Bar> bars = new ArrayList<>(BARS * 2);
        for (int i = 0; i < BARS; i++) {
            float angle = phase + i * Mth.TWO_PI / BARS;
            float cos = Mth.cos(angle);
            float sin = Mth.sin(angle);
            Vec3 foot = feet.add(cos * r, 0, sin * r);
            Vec3 shoulder = feet.add(cos * r, up, sin * r);
            Vec3 crown = feet.add(cos * r * 0.3, CAGE_HEIGHT, sin * r * 0.3);
            bars.add(new Bar(foot, shoulder, LOW_BAR));
            bars.add(new Bar(shoulder, crown, HIGH_BAR));
        }
        return bars;
    }

    /**
     * How much of the cage shows: fades in over two ticks, fades out at the end of its life,
     * and flickers in its last ticks.
     */

    public static float cageShown(float age, float left) {
        // Fades in over the first 2 ticks and out over the last 20. The flicker starts earlier, in
        // the last 30, and scales between 0.5 and 1.
        float shown = Ease.smoothstep(0, 2, age) * Ease.smoothstep(0, ZONE_FADE_TICKS, left);
        // flicker as the cage is about to go
        return left < ZONE_FADE_TICKS * 1.5f
                ? shown * (0.75f + 0.25f * Mth.sin(age * 1.9f))
                : shown;
    }

    private void sanctuary(LightZone zone, MultiBufferSource buffer, Vec3 base, Spectrum light, boolean dark,
                           float age, float left) {
        float rise = Ease.outCubic(Ease.clamp01(age / RISE_TICKS));
        float shown = sanctuaryShown(age, left);
        if (shown <= 0.01f)
            return;

        // The radius grows from 0.4 of the zone's radius to all of it. At rise 0.5, a radius of 10
        // gives 7.
        float r = zone.radius() * (0.4f + 0.6f * rise);
        float wall = 1.4f * rise;

        Spectrum.Palette palette = light.light();
        int rgb = palette.primary();
        int hot = palette.hot();
        float breathe = 0.85f + 0.15f * Mth.sin(age * 0.15f);

        // The wall grows with the rise, just above the ground
        Vec3 ground = base.add(0, 0.06, 0);

        VertexConsumer consumer = PackLight.buffer(buffer, GLRenderTypes.hardlight(dark));
        int panels = 32;
        // Only the floor edge gets this alpha; the top corners get 0. At full show and breath it
        // is round(0.45 * 255), 115.
        int vertical = Math.round(0.45f * shown * breathe * 255);
        for (int i = 0; i < panels; i++) {
            float a0 = i * Mth.TWO_PI / panels;
            float a1 = (i + 1) * Mth.TWO_PI / panels;
            Vec3 floor0 = ground.add(Mth.cos(a0) * r, 0, Mth.sin(a0) * r);
            Vec3 floor1 = ground.add(Mth.cos(a1) * r, 0, Mth.sin(a1) * r);
            //fades out towards the top rather than ending in a hard edge

            quad(consumer, floor0, floor1, floor1.add(0, wall, 0), floor0.add(0, wall, 0),
                    rgb, vertical, vertical, 0, 0);
        }

        // An ink ring under the radius, so "how far it is protected" is legible - especially at day
        BeamRenderer.Colours colours = BeamRenderer.Colours.of(light);
        VertexConsumer outline = PackLight.buffer(buffer, GLRenderTypes.fx(true));
        inkRing(outline, ground, r, 0.35f, colours, 0.9f * shown * breathe);

        // ...and glowing rings over it
        VertexConsumer glow = PackLight.buffer(buffer, GLRenderTypes.fx(dark));
        ring(glow, ground, r, 0.35f, hot, 0.9f * shown * breathe);
        ring(glow, ground, r * 0.97f, 0.90f, rgb, 0.35f * shown); // wider, so softer
        ring(glow, ground.add(0, 0.01, 0), r, 0.24499999f, colours.hot(), 0.5f * shown * breathe);
    }

    /** Motes rising from the sanctuary's floor. */
    private void sanctuaryShed(LightZone zone, Spectrum light, float age, float left) {
        if (sanctuaryShown(age, left) <= 0.01f) return;

        RandomSource random = Fx.random();
        Spectrum.Palette palette = light.light();
        Fx.light(light);

        for (int i = Fx.count(2, 1); i > 0; i--) {
            double angle = random.nextDouble() * Mth.TWO_PI;
            // The square root gives an even spread over the floor's area.
            double dist = Math.sqrt(random.nextDouble()) * zone.radius();
            Vec3 at = zone.position().add(Math.cos(angle) * dist, 0.1, Math.sin(angle) * dist);
            Fx.mote(at, new Vec3(0, 0.03 + random.nextDouble() * 0.03, 0),
                    30 + random.nextInt(20), 0.07f,
                    random.nextInt(4) == 0 ? palette.hot() : palette.primary(), 0.75f)
                    .sprite(random.nextInt(5) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLOW)
                    .grow().drag(0.97f);
        }
    }

    /**
     * Fades in over 3 ticks and out over the last 20.
     */
    static float sanctuaryShown(float age, float left) {
        return Ease.smoothstep(0, 3, age) * Ease.smoothstep(0, ZONE_FADE_TICKS, left);
    }

    /**
     * Fades in over 4 ticks and out over the last 40. The red ring uses it too.
     */
    static float domeShown(float age, float left) {
        return Ease.smoothstep(0, 4, age) * Ease.smoothstep(0, 40, left);
    }

    private void dome(LightZone zone, MultiBufferSource buffer, Vec3 base, Spectrum light, boolean dark,
                      float age, float left) {
        boolean night = zone.kind() == Kind.NIGHT;
        float spread = Ease.outCubic(Ease.clamp01(age / SPREAD_TICKS));
        float shown = domeShown(age, left);
        if (shown <= 0.01f) return;

        float r = zone.radius() * spread;

        Spectrum.Palette palette = light.light();
        int rgb = night ? palette.primary() : 0xFFFFFF;
        int hot = night ? palette.secondary() : palette.hot();

        VertexConsumer solid = PackLight.buffer(buffer, GLRenderTypes.hardlight(dark));
        float pulse = 0.85f + 0.15f * Mth.sin(age * 0.08f);
        float turn = age * 0.002f;
        // At full show the day dome peaks at about 0.16 * 255, 41, against 255 at night.
        int alpha = Math.round((night ? 1.0f : 0.16f) * shown * pulse * 255); // the day dome is faint

        // Night draws two shells: the second is 1.5% smaller, with its texture pulled in a further
        // 0.08. Day draws one shell with no inset.
        for (int shell = 0; shell < (night ? NIGHT_SHELLS : 1); shell++) {
            float inset = night ? (NIGHT_INSET + 0.08f * shell) : 0;
            float across = r * (1 - 0.015f * shell);

            for (int ring = 0; ring < DOME_RINGS; ring++) {
                // b is the elevation: ring 0 starts at the ground and the last ring ends at the
                // top, where pointOnDome reaches the pole.
                float b0 = ring * Mth.HALF_PI / DOME_RINGS;
                float b1 = (ring + 1) * Mth.HALF_PI / DOME_RINGS;
                for (int i = 0; i < DOME_PANELS; i++) {
                    // turn slowly rotates the panels. The longitude lines below add the same turn,
                    // so they stay on the panel edges.
                    float a0 = i * Mth.TWO_PI / DOME_PANELS + turn;
                    float a1 = (i + 1) * Mth.TWO_PI / DOME_PANELS + turn;
                    quad(solid, pointOnDome(base, across, a0, b0), pointOnDome(base, across, a1, b0),
                            pointOnDome(base, across, a1, b1), pointOnDome(base, across, a0, b1),
                            rgb, alpha, alpha, alpha, alpha, inset);
                }
            }
        }

        VertexConsumer consumer = PackLight.buffer(buffer, GLRenderTypes.fx(dark));
        if (night) {
            // The night dome's latitude rings and longitude lines.
            for (int ring = 1; ring < DOME_RINGS; ring++) {
                float b = ring * Mth.HALF_PI / DOME_RINGS;
                // Same height and radius as pointOnDome gives at elevation b, so each ring sits on
                // a row of panel edges.
                ring(consumer, base.add(0, Mth.sin(b) * r, 0), Mth.cos(b) * r,
                        0.45f, palette.abyss(), 0.7f * shown);
            }
            for (int i = 0; i < DOME_PANELS; i++) {
                float angle = i * Mth.TWO_PI / DOME_PANELS + turn;
                for (int ring = 0; ring < DOME_RINGS; ring++)
                    Fx.line(consumer,
                            pointOnDome(base, r, angle, ring * Mth.HALF_PI / DOME_RINGS),
                            pointOnDome(base, r, angle, (ring + 1) * Mth.HALF_PI / DOME_RINGS),
                            0.45f, Fx.Sprite.STREAK, palette.abyss(), 0.7f * shown);
            }
        }
        ring(consumer, base.add(0, 0.1, 0), r, 1.2f, hot, 0.8f * shown); //0.1 so it can't lie flush with the floor and vanish
    }

    private void domeShed(LightZone zone, Spectrum light, float age, float left) {
        if (domeShown(age, left) <= 0.01f) return;

        boolean night = zone.kind() == Kind.NIGHT;
        // Must match the radius in dome(), so particles fall within the drawn dome.
        float r = zone.radius() * Ease.outCubic(Ease.clamp01(age / SPREAD_TICKS));
        Spectrum.Palette palette = light.light();
        int rgb = night ? palette.primary() : 0xFFFFFF;

        RandomSource random = Fx.random();
        Vec3 base = zone.position();
        // particles gather around the camera when it is inside, see near(...)
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Fx.light(light);

        if (night) {
            // Wisps and smoke rising inside the dome
            for (int i = Fx.count(5, 2); i > 0; i--) {
                Vec3 at = near(random, base, eye, r);
                Fx.mote(at, new Vec3(0, 0.04 + random.nextDouble() * 0.04, 0),
                        40 + random.nextInt(30), 0.25f + random.nextFloat() * 0.25f, rgb, 0.8f)
                        .sprite(random.nextBoolean() ? Fx.Sprite.WISP : Fx.Sprite.SMOKE)
                        .grow().drag(0.97f).spin(0.05f);
            }
            // Flames licking up along the dome's edge
            for (int i = Fx.count(4, 2); i > 0; i--) {
                double angle = random.nextDouble() * Mth.TWO_PI;
                Vec3 at = base.add(Math.cos(angle) * r, 0.1, Math.sin(angle) * r);
                Fx.mote(at, new Vec3(0, 0.06, 0), 14 + random.nextInt(10),
                        0.60f + random.nextFloat() * 0.50f, rgb, 0.9f)
                        .sprite(random.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                        .drag(0.90f);
            }
        } else {
            // Daylight: now and then a shaft of light, and a few motes so it is not dead
            if (random.nextInt(3) == 0) shaft(near(random, base, eye, r), r, light, random);

            for (int i = Fx.count(4, 2); i > 0; i--) {
                Vec3 at = near(random, base, eye, r);

                Fx.mote(at, new Vec3(0, 0.03 + random.nextDouble() * 0.04, 0),
                        40 + random.nextInt(30), 0.08f + random.nextFloat() * 0.06f,
                        random.nextInt(3) == 0 ? 0xFFFFFF : palette.hot(), 0.85f)
                        .sprite(random.nextInt(4) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLOW)
                        .grow().drag(0.97f);
            }
        }
    }

    private void redRing(LightZone zone, MultiBufferSource buffer, Vec3 base, float age, float left) {
        float spread = Ease.outBack(Ease.clamp01(age / SPREAD_TICKS));
        float shown = domeShown(age, left);
        if (shown <= 0.01f) return;

        float r = zone.radius() * spread;
        float turn = LightZone.spin(age);
        float drift = age * 0.01f;
        // speed is how far the spin moves over the next tick. fast reaches 1 at 0.3 per tick, so
        // 0.15 gives 0.5.
        float speed = LightZone.spin(age + 1) - turn;
        float fast = Ease.clamp01(speed / 0.3f);
        // a short burst of light around tick 90
        float flash = Math.max(0, 1 - Math.abs(age - 90) / 6);
        float pulse = 0.78f + 0.22f * Mth.sin(age * 0.3f);
        // Scales with the radius over 32, but never below 0.6 of LOGO_THICK. Radius 16 gives 0.96
        // and radius 64 gives 3.2. The flash adds up to half again.
        float thick = LOGO_THICK * Math.max(0.6f, r / 32) * (1 + 0.5f * flash);
        // Capped at 1 before the fade, so a flash on top of a full pulse cannot push alpha past 1.
        float alpha = Math.min(1, (0.8f + 0.2f * fast) * pulse + flash) * shown;

        VertexConsumer red = PackLight.buffer(buffer, GLRenderTypes.fx(true));
        Quaternionf flat = new Quaternionf();
        Vec3 ground = base.add(0, 0.15, 0);
        // The big logo turns with spin plus drift. The outer ring runs the other way at 0.6 of the
        // spin.
        float out = turn + drift;
        float back = -turn * 0.6f - drift;
        xboxLogo(red, ground, flat, r * 0.9f, out, 0.7f * thick, XBOX_RED, alpha);

        // the outer ring in quarters, turning the other way; the last quarter faint
        for (int q = 0; q < 4; q++) {
            // Each quarter is cut short by RING_OF_LIGHT_GAP at both ends, leaving 0.12 radians
            // open between neighbours.
            float from = back + q * Mth.HALF_PI + RING_OF_LIGHT_GAP;
            float to = back + (q + 1) * Mth.HALF_PI - RING_OF_LIGHT_GAP;
            logoArc(red, ground, flat, r * 0.98f, from, to, 0.9f * thick, XBOX_RED,
                    q == 3 ? alpha * 0.15f : alpha);
        }
        for (int i = 0; i < LOGOS; i++) {
            // The edge logos travel round at half the big logo's turn in the opposite direction,
            // while each spins at twice that turn.
            float at = -out * 0.5f + i * Mth.TWO_PI / LOGOS;
            Vec3 spot = logoPoint(ground, flat, r * 0.94f, at);
            xboxLogo(red, spot, flat, r * 0.035f, out * 2, 0.15f * thick, XBOX_RED, alpha);
        }

        // a tilting logo hanging above the centre
        Quaternionf halo = new Quaternionf().rotateX(0.18f * Mth.sin(age * 0.04f))
                .rotateZ(0.18f * Mth.cos(age * 0.035f));
        Vec3 crown = base.add(0, r * 0.45f, 0);
        xboxLogo(red, crown, halo, r * 0.4f, -turn * 0.8f, 0.45f * thick, XBOX_RED, alpha * 0.9f);
        for (int i = 0; i < FLOATERS; i++) {
            // floater is a pure function of its arguments. Calling it again in the glow pass
            // therefore puts each glow exactly on its lines.
            Floater f = floater(base, r, turn, drift, age, alpha, i);
            xboxLogo(red, f.at(), f.turned(), f.size(), f.own(), 0.3f * thick, XBOX_RED, f.lit());
        }

        // wide, soft glow behind the lines
        VertexConsumer glow = PackLight.buffer(buffer, GLRenderTypes.fx(false));
        float bloom = (0.25f + 0.6f * flash) * shown * pulse;
        logoRim(new LogoPen(glow, ground, flat, r * 0.9f, out, 1.6f * thick, XBOX_GLOW, bloom));
        for (int q = 0; q < 3; q++) {
            float from = back + q * Mth.HALF_PI + RING_OF_LIGHT_GAP;
            float to = back + (q + 1) * Mth.HALF_PI - RING_OF_LIGHT_GAP;
            logoArc(glow, ground, flat, r * 0.98f, from, to, 1.8f * thick, XBOX_GLOW, bloom);
        }
        logoRim(new LogoPen(glow, crown, halo, r * 0.4f, -turn * 0.8f, 1.0f * thick, XBOX_GLOW, bloom * 0.8f));
        for (int i = 0; i < FLOATERS; i++) {
            Floater f = floater(base, r, turn, drift, age, alpha, i);
            logoRim(new LogoPen(glow, f.at(), f.turned(), f.size(), f.own(), 0.8f * thick, XBOX_GLOW,
                    f.lit() * (0.25f + 0.6f * flash)));
        }
    }

    private void redRingShed(LightZone zone, Spectrum light, float age, float left) {
        if (domeShown(age, left) <= 0.01f) return;

        float r = zone.radius() * Ease.outBack(Ease.clamp01(age / SPREAD_TICKS));
        float turn = LightZone.spin(age);
        float drift = age * 0.01f;
        float speed = LightZone.spin(age + 1) - turn;
        float fast = Ease.clamp01(speed / 0.3f);
        float out = turn + drift;
        float flash = Math.max(0, 1 - Math.abs(age - 90) / 6);

        RandomSource random = Fx.random();
        Vec3 base = zone.position();
        Fx.light(light);

        // sparks thrown along the ring, more the faster it spins and at the flash
        for (int i = Fx.count(Math.round(4 + 8 * fast + 12 * flash), 2); i > 0; i--) {
            float angle = random.nextFloat() * Mth.TWO_PI + out;
            Vec3 at = base.add(Mth.cos(angle) * r, 0.2, Mth.sin(angle) * r);
            // The tangent in the direction of increasing angle, so sparks fly along the ring,
            // faster as it spins faster.
            Vec3 along = new Vec3(-Mth.sin(angle), 0, Mth.cos(angle)).scale(0.2 + 0.4 * fast)
                    .add(0, 0.08 + 0.1 * random.nextDouble(), 0);
            Fx.mote(at, along, 14 + random.nextInt(10), 0.1f + random.nextFloat() * 0.1f,
                    random.nextInt(3) == 0 ? XBOX_HOT : XBOX_RED, 0.9f)
                    .sprite(Fx.Sprite.SPARK).drag(0.93f);
        }

        // before the flash, while spinning, the inside is swept round with it
        if (fast > 0.05f && age < 90) {
            for (int i = Fx.count(Math.round(2 + 4 * fast), 1); i > 0; i--) {
                double angle = random.nextDouble() * Mth.TWO_PI;
                double dist = (0.2 + 0.7 * random.nextDouble()) * zone.radius();
                Vec3 at = base.add(Math.cos(angle) * dist, 0.2 + random.nextDouble() * 3, Math.sin(angle) * dist);
                // Distance times spin per tick is how fast a point there would move turning with
                // the ring. The motes take 0.6 of that.
                Vec3 along = new Vec3(-Math.sin(angle), 0, Math.cos(angle)).scale(dist * speed * 0.6)
                        .add(0, 0.15 + 0.15 * fast, 0);
                Fx.mote(at, along, 24 + random.nextInt(16), 0.12f + random.nextFloat() * 0.12f, XBOX_RED, 0.85f)
                        .sprite(Fx.Sprite.GLOW).drag(0.98f).spin(0.2f);
            }
        }
    }

    /**
     * A beam of light dropping onto the ground; when it lands it flares, throws sparks and
     * may be heard.
     * @param ground where the beam lands
     * @param radius the dome's radius; the beam starts at 0.8 of it above the ground
     */
    private static void shaft(Vec3 ground, float radius, Spectrum light, RandomSource random) {
        BeamRenderer.Colours colours = BeamRenderer.Colours.of(light);
        double half = 0.25 + random.nextDouble() * 0.25;
        Vec3 top = ground.add(0, radius * 0.8, 0);

        // The beam opens with pixel off, and pixel goes back on for the rest of the shed. render's
        // finally turns it off afterwards.
        Fx.pixel(false);
        RingBeams.open(() -> top, () -> ground, colours, RingBeams.SHAFT.sized(half, half));
        // The landing runs in a callback after the beam's open time, rounded to whole ticks. It
        // runs outside the shed, so it sets Fx.light itself.
        Fx.later(Math.round(RingBeams.SHAFT.opens()), () -> {
            Fx.light(light);
            RingBeams.flare(() -> ground.add(0, 0.1, 0), 0.9f + (float) half, colours, 0.6f, 9); // + some sparks
            RingBeams.sparks(ground.add(0, 0.05, 0), new Vec3(0, 1, 0), colours, 6, 0.16);
            landed(ground, random);
        });
        Fx.pixel(true);
    }

    /**
     * The sound of a shaft landing: at most a few per tick, and only within hearing of the camera.
     *
     * @param ground where the shaft landed
     */
    private static void landed(Vec3 ground, RandomSource random) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;

        long tick = mc.level.getGameTime();
        // The budget is static and shared by every zone. It starts again on the first landing of
        // each new game tick.
        if (tick != shaftTick) {
            shaftTick = tick;
            shaftSounds = 0;
        }
        if (shaftSounds >= MOST_SHAFT_SOUNDS || RingBeams.muted())
            return;

        // Heard within 32 blocks of the camera, compared squared against 1024.
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(ground) > SHAFT_HEARD * SHAFT_HEARD)
            return;
        // Only sounds that pass every check are counted, so a muted or distant landing does not
        // use up the three.
        shaftSounds++;

        mc.getSoundManager().play(new SimpleSoundInstance(GLSounds.POWER_WHITE_SHAFT.get(),
                SoundSource.PLAYERS, SHAFT_VOLUME,
                SHAFT_PITCH + random.nextFloat() * SHAFT_PITCH_SPREAD,
                SoundInstance.createUnseededRandom(), ground.x, ground.y, ground.z));
    }

    private static void inkRing(VertexConsumer consumer, Vec3 centre, float r, float width,
                                BeamRenderer.Colours colours, float alpha) {
        // Six segments per block of radius, kept between 16 and 96. Radius 2 gives 16, 10 gives
        // 60, and 16 or more gives 96. ring uses the same count, so the ink ring's joints sit
        // under the glowing ring's.
        int segs = Math.clamp(Math.round(r * 6), 16, 96);
        Vec3 prev = centre.add(r, 0, 0);
        // Runs to segs inclusive so the last segment ends back at 2π and closes the ring.
        for (int i = 1; i <= segs; i++) {
            float a = i * Mth.TWO_PI / segs;
            Vec3 next = centre.add(Mth.cos(a) * r, 0, Mth.sin(a) * r);
            BeamRenderer.thread(consumer, prev, next, width, colours, alpha, true);
            prev = next;
        }
    }

    /**
     * One of the red ring's floating logos, from the radius and the clock.
     */
    record Floater(Vec3 at, Quaternionf turned, float size, float own, float lit) {}

    static Floater floater(Vec3 base, float r, float turn, float drift, float age, float alpha, int i) {
        float phase = i * 1.7f;
        float around = i * Mth.TWO_PI / FLOATERS + drift * 0.5f;

        //each floater settles at its own height and distance, so they weave rather than move in unison
        float away = r * (0.30f + 0.10f * (i % 3));
        float height = r * (0.12f + 0.07f * (i % 4));
        Vec3 at = base.add(Mth.cos(around) * away, height, Mth.sin(around) * away);

        //it faces along its path, tilts up and rolls to and fro
        Quaternionf turned = new Quaternionf()
                .rotateY(-around)
                .rotateX(1.0f + 0.4f * Mth.sin(age * 0.045f + phase))
                .rotateZ(0.35f * Mth.sin(age * 0.030f + phase * 2f));
        float size = r * (0.15f + 0.05f * (i % 2)) * (0.90f + 0.10f * Mth.sin(age * 0.2f + phase));
        // Even floaters spin with the ring at 1.4 times, odd ones against it at 1.1 times, plus a
        // slow turn of their own.
        float own = turn * (i % 2 == 0 ? 1.4f : -1.1f) + age * 0.03f;

        //brightness breathes on its own beat
        return new Floater(at, turned, size, own, alpha * (0.7f + 0.3f * Mth.sin(age * 0.25f + phase)));
    }

    private static Vec3 logoAt(Vec3 base, Quaternionf turned, float ux, float uy) {
        // The logo's plane is local x and z with y at 0, so an identity rotation lays it flat. u
        // maps to x and v to z.
        Vector3f point = turned.transform(new Vector3f(ux, 0, uy));
        return base.add(point.x(), point.y(), point.z());
    }

    /** A point on a circle of the given radius in the logo's turned plane. */
    private static Vec3 logoPoint(Vec3 base, Quaternionf turned, float r, float a) {
        return logoAt(base, turned, Mth.cos(a) * r, Mth.sin(a) * r);
    }

    /**
     * A stretch of ring, laid as short overlapping strokes so the arc stays round.
     */
    private static void logoArc(VertexConsumer consumer, Vec3 base, Quaternionf turned, float r,
                                float a0, float a1, float width, int rgb, float alpha) {
        // r*3, clamped to 24..128, is the count for a whole turn. It is scaled by the arc's share
        // of a turn and never drops below 4. A quarter arc at radius 10 spans about 1.45 radians
        // and gets 7 strokes.
        int segs = Math.max(4, Math.round(Math.clamp(r * 3, 24, 128) * (a1 - a0) / Mth.TWO_PI));
        float step = (a1 - a0) / segs;
        // Each stroke reaches 35% of a step past both of its ends.
        float overlap = step * LINE_OVERLAP;
        for (int i = 0; i < segs; i++) {
            float t = a0 + i * step;
            //strokes overlap so no gaps show between them, clamped to the arc's ends
            Fx.line(consumer, logoPoint(base, turned, r, Math.max(a0, t - overlap)),
                    logoPoint(base, turned, r, Math.min(a1, t + step + overlap)), width, Fx.Sprite.STREAK, rgb, alpha);
        }
    }

    /**
     * The xbox logo: its rim, and on each side the straight and curved limbs, drawn with a
     * {@link LogoPen}.
     */
    private static void xboxLogo(VertexConsumer consumer, Vec3 base, Quaternionf turned, float r,
                                 float easter, float width, int rgb, float alpha) {
        LogoPen pen = new LogoPen(consumer, base, turned, r, easter, width, rgb, alpha);
        logoRim(pen);

        // The cap and side limbs start on the unit rim at these angles.
        float cu = Mth.cos(LOGO_CAP), cv = Mth.sin(LOGO_CAP);
        float su = Mth.cos(LOGO_SIDE), sv = Mth.sin(LOGO_SIDE);
        // s takes only -1 and 1, mirroring each limb across the v axis.
        for (int s = -1; s <= 1; s += 2) {
            pen.line(s * cu, cv, 0, LOGO_POINT);
            pen.line(s * su, sv, s * LOGO_CORNER_U, LOGO_CORNER_V);
            //the inner limb, bending through its inward corner
            pen.curve(s * LOGO_CORNER_U, LOGO_CORNER_V, s * LOGO_INNER_U, LOGO_INNER_V,
                    s * LOGO_FOOT_IN_U, LOGO_FOOT_IN_V);
            //the central arch, from the apex down to the outer foot
            pen.curve(0, LOGO_APEX, s * LOGO_ARCH_U, LOGO_ARCH_V, s * LOGO_FOOT_OUT_U, LOGO_FOOT_OUT_V);
        }
    }

    /** The logo's rim: two arcs, open where the limbs meet it. */
    private static void logoRim(LogoPen pen) {
        // 2.050762 is π minus LOGO_CAP, and 7.1733036 is 2π plus LOGO_SIDE. That mirrors the rim
        // about the v axis and opens it exactly where the cap and side limbs start. If LOGO_CAP or
        // LOGO_SIDE changes, these two must change with it.
        pen.arc(LOGO_CAP, 2.050762f);
        pen.arc(2.2514749f, 7.1733036f);
    }

    private record LogoPen(VertexConsumer consumer, Vec3 base, Quaternionf turned, float r,
                           float easter, float width, int rgb, float alpha) {
        Vec3 at(float u, float v) {
            // easter turns the logo within its own plane. The rim gets the same turn because arc
            // adds easter to its angles, so rim and limbs stay together.
            float cos = Mth.cos(easter);
            float sin = Mth.sin(easter);
            float x = u * cos - v * sin;
            float y = u * sin + v * cos;
            return logoAt(base, turned, x * r, y * r);
        }

        void arc(float a0, float a1) {
            LightZoneRenderer.logoArc(consumer, base, turned, r, easter + a0, easter + a1, width, rgb, alpha);
        }

        void line(float ax, float ay, float bx, float by) {
            // A straight limb is a curve whose control point is the midpoint, so both go through
            // one stroke routine.
            curve(ax, ay, (ax + bx) / 2, (ay + by) / 2, bx, by);
        }

        void curve(float ax, float ay, float cx, float cy, float bx, float by) {
            // The count depends on the logo's radius only, not the stroke's length: 8 at radius 5
            // or less, 48 at 32 or more.
            int segs = Math.clamp(Math.round(r * 1.5f), 8, 48);
            float step = 1f / segs;
            float overlap = step * LINE_OVERLAP;
            for (int i = 0; i < segs; i++) {
                float t0 = Math.max(0, i * step - overlap);
                float t1 = Math.min(1, (i + 1) * step + overlap);
                Fx.line(consumer, along(ax, ay, cx, cy, bx, by, t0), along(ax, ay, cx, cy, bx, by, t1),
                        width, Fx.Sprite.STREAK, rgb, alpha);
            }
        }

        private Vec3 along(float ax, float ay, float cx, float cy, float bx, float by, float t) {
            float it = 1 - t;
            // Quadratic Bézier from a through control c to b, with t from 0 to 1.
            return at(it * it * ax + 2 * it * t * cx + t * t * bx,
                    it * it * ay + 2 * it * t * cy + t * t * by);
        }
    }

    /**
     * Where light falls <em>around</em> the player, not beyond it:
     *  if the eye is outside the dome the point is anywhere within it,
     *  once the eye is inside the dome the point is within 10 blocks around the eye.
     */
    private static Vec3 near(RandomSource random, Vec3 centre, Vec3 eye, float radius) {
        Vec3 about;
        double arrange;

        //the eye is inside the radius: gather around it
        if (eye.distanceToSqr(centre) < (double) radius * radius) {
            // Centred on the eye but at the floor's height, so points land on the dome's floor.
            about = new Vec3(eye.x, centre.y, eye.z);
            arrange = Math.min(radius, 10);
        } else {
            about = centre;
            arrange = radius;
        }

        double angle = random.nextDouble() * Mth.TWO_PI;
        // The square root spreads points evenly over the disc's area instead of bunching them at
        // the middle.
        double dist = Math.sqrt(random.nextDouble()) * arrange;

        Vec3 at = about.add(Math.cos(angle) * dist, 0.1, Math.sin(angle) * dist);

        //outside the dome: pull it back inside, towards the centre
        return at.subtract(centre).horizontalDistanceSqr() > (double) radius * radius
                ? centre.add(Math.cos(angle) * dist * 0.5, 0.1, Math.sin(angle) * dist * 0.5)
                : at;
    }

    static Vec3 pointOnDome(Vec3 base, float r, float a, float b) {
        float horizontal = Mth.cos(b) * r;
        return base.add(Mth.cos(a) * horizontal, Mth.sin(b) * r, Mth.sin(a) * horizontal);
    }

    /** A flat ring traced by line particles, for the zone's radius line. */
    private static void ring(VertexConsumer consumer, Vec3 centre, float r, float width, int rgb, float alpha) {
        int segs = Math.clamp(Math.round(r * 6), 16, 96);
        Vec3 prev = centre.add(r, 0, 0);
        for (int i = 1; i <= segs; i++) {
            float a = i * Mth.TWO_PI / segs;
            Vec3 next = centre.add(Mth.cos(a) * r, 0, Mth.sin(a) * r);
            Fx.line(consumer, prev, next, width, Fx.Sprite.STREAK, rgb, alpha);
            prev = next;
        }
    }

    /**
     * Corner order a, b, c, d, so the corners passed must go round the quad in that order.
     */
    private static final float[][] UV = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    private static void quad(VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb,
                             int alphaA, int alphaB, int alphaC, int alphaD) {
        quad(consumer, a, b, c, d, rgb, alphaA, alphaB, alphaC, alphaD, 0);
    }

    /**
     * The {@code inset} is in uv: it pulls the texture coordinates in from the quad's edges
     * by that much on every side.
     */
    private static void quad(VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb,
                             int alphaA, int alphaB, int alphaC, int alphaD, float inset) {
        // rgb is packed as 0xRRGGBB; alpha comes separately for each corner.
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        Vec3[] corner = {a, b, c, d};
        int[] alpha = {alphaA, alphaB, alphaC, alphaD};
        // An inset of 0.2 makes the uv run from 0.2 to 0.8.
        float across = 1 - 2 * inset;

        for (int i = 0; i < 4; i++)
            consumer.addVertex((float) corner[i].x, (float) corner[i].y, (float) corner[i].z)
                    .setUv(inset + across * UV[i][0], inset + across * UV[i][1])
                    .setColor(red, green, blue, alpha[i]);
    }


    @Override
    public ResourceLocation getTextureLocation(LightZone zone) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
