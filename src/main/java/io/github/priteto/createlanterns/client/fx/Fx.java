package io.github.priteto.createlanterns.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.PixelArt;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The particle system for lantern effects: camera-facing and planar quads, streaks and smoke,
 * drawn either on the smooth path ({@link #render}) or on the pixel-art layer ({@link #renderPixels}).
 *
 * <p>Effects come in two halves. The fire-and-forget halves ({@link #pulse}, {@link #beam},
 * {@link #flash}, {@link #smoke}) sit in lists and self-expire. The handle halves ({@link #mote},
 * {@link #spark}) come back to the caller, who can configure them further. A mote or spark spawned
 * while the list is full is returned but never added, so callers must cope with a handle whose
 * effect is not live.
 */
public final class Fx {

    /**
     * Every atlas sprite the effects use, with uvs cached at atlas load ({@link #updateUvs}).
     */
    public enum Sprite {
        GLOW("flash"),           // soft round falloff — the workhorse
        RING("gust_1"),          // expanding ring / vortex
        SPARK("glow"),           // tiny pinpoint core
        STREAK("flash"),         // elongated by stretching a quad along a line
        SMOKE("big_smoke_4"),    // wispy puff
        BILLOW("big_smoke_2"),   // denser, rounder puff
        FLAME("flame"),          // fire tongue
        TONGUE("flame"),         // a licking fire wisp
        SHARD("glitter_7"),      // faceted diamond — crystal accent
        STAR("spark_5"),         // four-point star — magic accent
        EMBER("glitter_4"),      // warm round speck — heat accent
        WISP("sweep_3"),         // soft sweeping streak — long trailing tendril
        SHOCK("gust_2"),         // double ring — the call wave
        RAY("sweep_1"),          // arcing comet streak
        DUST("generic_5"),       // dense soft blob — smoke core / dust
        GLINT("glitter_5");      // sparkle — a glint of light

        /** Atlas location; resolved to uvs by {@link #updateUvs}. */
        public final ResourceLocation id;
        float u0, v0, u1, v1;

        Sprite(String particle) {
            this.id = ResourceLocation.withDefaultNamespace(particle);
        }

        /** Straight particle atlas only — any other atlas's event is ignored. */
        public static void updateUvs(TextureAtlas atlas) {
            // Other atlases are ignored. Until the particle atlas has loaded once, every uv is
            // still its default of 0.
            if (!TextureAtlas.LOCATION_PARTICLES.equals(atlas.location())) return;
            for (Sprite sprite : values()) {
                TextureAtlasSprite found = atlas.getSprite(sprite.id);
                sprite.u0 = found.getU0();
                sprite.v0 = found.getV0();
                sprite.u1 = found.getU1();
                sprite.v1 = found.getV1();
            }
        }
    }

    /**
     * Shared by motes, sparks, pulses, beams and flashes. Smoke has its own cap.
     */
    private static final int MAX_EFFECTS = 2048;
    /** Bounds smoke separately from the other effects. */
    private static final int MAX_SMOKE = 1536;

    /** A callback parked by {@link #later}, counted down by {@link #tick}. */
    private record Later(int[] ticks, Runnable effect, boolean pixel) {}

    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static final List<Smoke> SMOKE = new ArrayList<>();
    private static final List<Later> SCHEDULED_TASKS = new ArrayList<>();

    /** Shared randomness for spawn-time jitter. */
    private static final RandomSource RANDOM = RandomSource.create();

    /** Own buffer keeps our batches independent of the level renderer's; we flush by hand. */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));

    /** Reused by {@link #render} — it runs every frame, and nothing reenters it. */
    private static final Comparator<Smoke> FARTHEST_FIRST = (a, b) -> Double.compare(b.depth, a.depth);

    /**
     * Spawn flags read by new effects. tick() clears both at its end, so a setting lasts only
     * until the next tick.
     */
    private static boolean darkLight;
    private static boolean pixelLight;
    /**
     * True only while render() draws the dark batch.
     */
    private static boolean drawingDark;

    /** Counter behind {@link #nextSeed}. */
    private static int seeds;

    private static int pixelsShown;
    private static int smoothShown;

    /** Frustum for view culling; null when unset. */
    @Nullable
    private static Frustum view;

    public static final int DARKNESS = 0x0A0812;

    private Fx() {}

    // =======================================================================
    // SPAWNING
    // =======================================================================

    public static void light(Spectrum spectrum) {
        darkLight = spectrum.dark();
    }

    public static void dark(boolean dark) {
        darkLight = dark;
    }

    /** Effects spawned after this join the pixel-art layer. */
    public static void pixel(boolean pixel) {
        pixelLight = pixel;
    }

    public static boolean pixeling() {
        return pixelLight;
    }

    /** What the last {@link #renderPixels} call drew. */
    public static int pixelsShown() {
        return pixelsShown;
    }

    /** Effects the last {@link #render} call drew on the smooth path. */
    public static int smoothShown() {
        return smoothShown;
    }

    /** Live effects bound for the pixel-art layer. Walks the lists — caller's cost to cache. */
    public static int pixels() {
        int count = 0;
        for (Effect effect : EFFECTS) if (effect.pixel) count++;
        for (Smoke puff : SMOKE) if (puff.pixel) count++;
        return count;
    }

    /**
     * Golden-ratio sequence in [0, 1): a low-discrepancy seed per effect for render-time
     * randomness, so neighbouring effects don't bunch.
     */
    static float nextSeed() {
        // The counter wraps at 65536. Seed 1 gives 0.618034, and seed 2 gives 1.236068, which
        // reduces to 0.236068.
        seeds = (seeds + 1) & 0xFFFF;
        float golden = seeds * 0.618034f;
        return golden - (float) Math.floor(golden);
    }

    public static RandomSource random() {
        return RANDOM;
    }

    /**
     * Visual density applied to the ambient emitters — the configured density times the
     * particle-setting multiplier.
     */
    public static float density() {
        Minecraft mc = Minecraft.getInstance();
        // DECREASED with a configured density of 2 gives a density of 1.0.
        float vanilla = switch (mc.options.particles().get()) {
            case ALL -> 1.0f;
            case DECREASED -> 0.5f;
            case MINIMAL -> 0.15f;
        };
        return vanilla * GLConfig.CLIENT.effects().density;
    }

    public static float load() {
        return EFFECTS.size() / (float) MAX_EFFECTS;
    }

    /** Scales a spawn count by {@link #density}, never below {@code minimum}. */
    public static int count(int desired, int minimum) {
        // Rounded before clamping. A desired count of 10 at density 0.15 gives round(1.5) = 2.
        return Math.max(minimum, Math.round(desired * density()));
    }

    public static boolean isMinimalParticles() {
        return Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL;
    }

    /** Steerable particle; dropped if the effect list is full, though the handle is still returned. */
    public static Mote mote(Vec3 pos, Vec3 velocity, int life, float size, int rgb, float alpha) {
        Mote mote = new Mote(pos, velocity, life, size, rgb, alpha);
        // When the list is full the new mote is dropped rather than evicting another. Its handle
        // still works but is never ticked or drawn.
        if (EFFECTS.size() < MAX_EFFECTS) EFFECTS.add(mote);
        return mote;
    }

    /** Tumbling elongated spark with drag, gravity, and bounce. */
    public static Spark spark(Vec3 pos, Vec3 velocity, int life, float width, int rgb, float alpha) {
        Spark spark = new Spark(pos, velocity, life, width, rgb, alpha);
        if (EFFECTS.size() < MAX_EFFECTS) EFFECTS.add(spark);
        return spark;
    }

    // =======================================================================
    // PULSES — expanding rings: vortexes, shockwaves, magic circles, summon bursts
    // =======================================================================

    /**
     * Expanding ring. {@code normal} is the disc's plane normal; pass null to billboard it toward
     * the camera. A {@code toRadius} below {@code fromRadius} collapses the ring on its centre.
     */
    public static void pulse(Supplier<Vec3> center, Vector3f normal,
                             float fromRadius, float toRadius, int life, int rgb, float alpha) {
        add(new Pulse(center, normal, fromRadius, toRadius, life, rgb, alpha, Sprite.RING));
    }

    public static void pulse(Supplier<Vec3> center, Vector3f normal,
                             float fromRadius, float toRadius, int life, int rgb, float alpha, Sprite sprite) {
        add(new Pulse(center, normal, fromRadius, toRadius, life, rgb, alpha, sprite));
    }

    // =======================================================================
    // STREAKS & BEAMS — stretched quads: beams, slashes, horns
    // =======================================================================

    public static void beam(Vec3 from, Vec3 to, float width, int life, int rgb, float alpha) {
        // Fixed points are wrapped as constant suppliers. Reach 0 makes the beam full length from
        // its first frame.
        add(new Beam(() -> from, () -> to, width, life, rgb, alpha, 0));
    }

    public static void beam(Supplier<Vec3> from, Supplier<Vec3> to, float width,
                               int life, int rgb, float alpha, int reachTicks) {
        // Life is raised to at least reachTicks + 1, so the beam outlives its travel. A negative
        // reach becomes 0, which means untimed.
        add(new Beam(from, to, width, Math.max(life, reachTicks + 1), rgb, alpha, Math.max(0, reachTicks)));
    }

    /** Where a beam has travelled at {@code tick}: eased 0 to 1 over {@code reachTicks}; 1 if untimed. */
    public static float reached(float tick, int reachTicks) {
        return reachTicks <= 0 ? 1f : Ease.outCubic(tick / reachTicks);
    }

    // =======================================================================
    // SMOKE — wispy puffs that rise, spread, and thin out
    // =======================================================================

    /** Wispy smoke puff. {@code shade} is the puff's flat rgb, scaled by the light where it drifts. */
    public static Smoke smoke(Vec3 pos, Vec3 velocity, int life, float size, int shade, float alpha) {
        Smoke smoke = new Smoke(pos, velocity, life, size, shade, alpha);
        // Capped separately: when full, evict the most-faded puff.
        if (SMOKE.size() >= MAX_SMOKE) {
            // Linear scan for the highest age/life. On a tie the earliest index is kept, so the
            // first such puff goes.
            int oldest = 0;
            for (int i = 1; i < SMOKE.size(); i++) {
                if (SMOKE.get(i).faded() > SMOKE.get(oldest).faded()) oldest = i;
            }
            SMOKE.remove(oldest);
        }
        SMOKE.add(smoke);
        return smoke;
    }

    // =======================================================================
    // flashes that grow and vanish over life
    // =======================================================================

    /**
     * Runs {@code effect} after {@code ticks} client ticks (at least one), with the pixel flag as
     * it was when scheduled. Calling {@link #clear()} before then drops it.
     */
    public static void later(int ticks, Runnable effect) {
        // The countdown is an int[] because record components are final. A one-element array lets
        // tick() decrement it without rebuilding the record. A count of 0 or less is raised to 1,
        // so a callback never runs in the same tick it was scheduled.
        SCHEDULED_TASKS.add(new Later(new int[]{Math.max(1, ticks)}, effect, pixelLight));
    }

    /**
     * Sudden bright bloom at an anchor point: a coloured corona, a core mixed toward white, and
     * a rolled spark star.
     */
    public static void flash(Supplier<Vec3> anchor, float size, int life, int rgb, float alpha) {
        add(new Flash(anchor, size, life, rgb, alpha));
    }

    // =======================================================================
    // FRAME
    // =======================================================================

    private static void add(Effect effect) {
        // Unlike mote() and spark(), a full list here evicts the oldest entry, whatever its kind.
        // That can be a mote or spark whose handle a caller still holds.
        if (EFFECTS.size() >= MAX_EFFECTS) EFFECTS.removeFirst();
        EFFECTS.add(effect);
    }

    /** Sets the frustum used for culling; null disables culling. Visual only. */
    public static void view(@Nullable Frustum frustum) {
        view = frustum;
    }

    /** Coarse frustum cull against the current view; always true with no view set. Visual only. */
    public static boolean seen(AABB box) {
        Frustum frustum = view;
        return frustum == null || frustum.isVisible(box);
    }

    /** {@link #seen} against a cube of half-size {@code reach} around a point. */
    static boolean seen(double x, double y, double z, double reach) {
        Frustum frustum = view;
        return frustum == null
                || frustum.isVisible(new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach));
    }

    /** {@link #seen} against a box spanned by two points — laser streaks and the like. */
    static boolean seen(double ax, double ay, double az, double bx, double by, double bz, double reach) {
        Frustum frustum = view;
        return frustum == null
                || frustum.isVisible(new AABB(Math.min(ax, bx) - reach, Math.min(ay, by) - reach, Math.min(az, bz) - reach,
                Math.max(ax, bx) + reach, Math.max(ay, by) + reach, Math.max(az, bz) + reach));
    }

    /** Drops every effect and pending callback and resets the readouts. */
    public static void clear() {
        // The frustum is dropped too, so culling stays off until view() is called again.
        view = null;
        pixelsShown = 0;
        smoothShown = 0;
        EFFECTS.clear();
        SMOKE.clear();
        SCHEDULED_TASKS.clear();
    }

    public static void tick() {
        if (!SCHEDULED_TASKS.isEmpty()) {
            List<Later> due = new ArrayList<>();
            // Decrements each countdown in place and moves due entries into a side list. They run
            // only after removeIf has finished, because a callback that calls later() would
            // otherwise add to SCHEDULED_TASKS while removeIf is still walking it. due.add always
            // returns true, so it only adds to the removal test.
            SCHEDULED_TASKS.removeIf(delay -> --delay.ticks()[0] <= 0 && due.add(delay));
            for (Later fire : due) {
                // Each callback runs with the pixel flag it was scheduled under. Both flags are
                // then cleared, so a dark or pixel setting made inside one callback does not leak
                // into the next callback or into later spawns.
                pixelLight = fire.pixel();
                fire.effect().run();
                darkLight = false;
                pixelLight = false;
            }
        }
        // Runs after the scheduled callbacks, so an effect spawned by a callback is ticked once,
        // with age going to 1, before it is ever drawn.
        EFFECTS.removeIf(effect -> !effect.tick());
        // Advance smoke once per tick, not per frame — state only moves on a full tick.
        SMOKE.removeIf(puff -> !puff.tick());
        // Reset the spawn flags so they never carry onto unrelated effects.
        darkLight = false;
        pixelLight = false;
    }

    // =======================================================================
    // RENDER
    // =======================================================================

    /**
     * Draws every effect not bound for the pixel-art layer (or all of them when it is off).
     *
     * @param partialTick fraction of a tick since the last tick, used to interpolate motion
     */
    public static void render(Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();

        boolean pixels = PixelArt.on();

        // Smoke goes first, in its own batch, so the other effects draw over it.
        smoothShown = 0;
        if (!SMOKE.isEmpty()) {
            boolean any = false;
            for (Smoke puff : SMOKE) {
                puff.depth = puff.distanceSqr(cam);
                // A puff is drawn here unless it belongs to the pixel layer and that layer is on.
                // The same verdict is then read by the draw loop below.
                puff.shown = (!puff.pixel || !pixels) && puff.seen(partialTick);
                if (puff.shown) smoothShown++;
                any |= puff.shown;
            }
            // The sort and the batch are skipped when no puff passed the cull this frame.
            if (any) {
                // Blended puffs composite correctly only when drawn farthest first.
                SMOKE.sort(FARTHEST_FIRST);
                // The list is sorted in place every frame it draws, so SMOKE's order changes
                // between frames. renderPixels walks the same list without sorting.
                VertexConsumer smoke = BUFFERS.getBuffer(GLRenderTypes.FX_SMOKE);
                for (Smoke puff : SMOKE) if (puff.shown) puff.render(smoke, cam, left, up, partialTick);
                BUFFERS.endBatch(GLRenderTypes.FX_SMOKE);
            }
        }

        // smoothShown already counts the drawn puffs when this returns.
        if (EFFECTS.isEmpty()) return;

        boolean anyDark = false;
        // The main glow batch; dark effects are deferred to their own batch below.
        VertexConsumer consumer = BUFFERS.getBuffer(GLRenderTypes.FX);
        for (Effect effect : EFFECTS) {
            // shown is refreshed every frame here, and the dark pass below reads it rather than
            // re-culling.
            effect.shown = (!effect.pixel || !pixels) && effect.seen(partialTick);
            if (!effect.shown) continue;
            smoothShown++;
            if (effect.dark) {
                anyDark = true;
                continue;
            }
            effect.render(consumer, cam, left, up, partialTick);

        }
        BUFFERS.endBatch(GLRenderTypes.FX);

        if (!anyDark) return;

        // Dark effects draw in their own batch with their colour forced to DARKNESS.
        drawingDark = true;

        // drawingDark makes billboard, planar and line force their colour to DARKNESS. The finally
        // block clears it even if a render throws, so later quads are not left dark.
        try {
            consumer = BUFFERS.getBuffer(GLRenderTypes.FX_DARK);
            for (Effect effect : EFFECTS) {
                if (effect.dark && effect.shown)
                    effect.render(consumer, cam, left, up, partialTick);
            }
            BUFFERS.endBatch(GLRenderTypes.FX_DARK);
        } finally {
            drawingDark = false;
        }
    }

    // =======================================================================
    // PIXEL LAYER
    // =======================================================================

    /**
     * Draws the effects bound for the pixel-art layer into the given consumer, while that layer
     * is on.
     */
    public static void renderPixels(VertexConsumer consumer, Camera camera, float partialTick) {
        pixelsShown = 0;
        // The count is zeroed before the early return, so a stale figure is never reported while
        // the layer is off.
        if (!PixelArt.on() || (EFFECTS.isEmpty() && SMOKE.isEmpty())) return;
        Vec3 cam = camera.getPosition();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // Puffs are drawn first so any bright effect lands over them.
        for (Smoke puff : SMOKE) {
            if (puff.pixel && puff.seen(partialTick)) {
                puff.renderPixels(consumer, cam, left, up, partialTick);
                pixelsShown++;
            }
        }

        for (Effect effect : EFFECTS) {
            if (effect.pixel && effect.seen(partialTick)) {
                effect.renderPixels(consumer, cam, left, up, partialTick);
                pixelsShown++;
            }
        }
    }

    // =======================================================================
    // QUADS
    // =======================================================================

    /**
     * Billboarded quad toward the camera, rolled about its view axis, in camera relative coords.
     * While the dark batch draws, the colour is forced to {@link #DARKNESS}.
     */
    public static void billboard(VertexConsumer consumer, float x, float y, float z,
                                 Vector3f left, Vector3f up,
                                 float halfSize, float roll, Sprite sprite, int rgb, float alpha) {
        if (alpha <= 0.003f || halfSize <= 0f) return;
        if (drawingDark) rgb = DARKNESS;

        // A zero roll skips the trig calls, which covers most callers.
        float cos = roll == 0f ? 1f : (float) Math.cos(roll);
        float sin = roll == 0f ? 0f : (float) Math.sin(roll);

        // a is the left vector and b the up vector, both rotated by roll and scaled to halfSize,
        // so the quad is 2·halfSize on each side.
        float ax = (left.x() * cos + up.x() * sin) * halfSize;
        float ay = (left.y() * cos + up.y() * sin) * halfSize;
        float az = (left.z() * cos + up.z() * sin) * halfSize;

        float bx = (up.x() * cos - left.x() * sin) * halfSize;
        float by = (up.y() * cos - left.y() * sin) * halfSize;
        float bz = (up.z() * cos - left.z() * sin) * halfSize;

        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int al = Math.round(Math.min(alpha, 1f) * 255);

        // −a points right, so u runs from u0 on the left to u1 on the right, and −b is the bottom
        // row at v1.
        consumer.addVertex(x - ax - bx, y - ay - by, z - az - bz)
                .setUv(sprite.u1, sprite.v1).setColor(r, g, b, al);
        consumer.addVertex(x - ax + bx, y - ay + by, z - az + bz)
                .setUv(sprite.u1, sprite.v0).setColor(r, g, b, al);
        consumer.addVertex(x + ax + bx, y + ay + by, z + az + bz)
                .setUv(sprite.u0, sprite.v0).setColor(r, g, b, al);
        consumer.addVertex(x + ax - bx, y + ay - by, z + az - bz)
                .setUv(sprite.u0, sprite.v1).setColor(r, g, b, al);
    }

    /**
     * Quad lying in the plane perpendicular to {@code normal} around the given camera-relative
     * point.
     */
    public static void planar(VertexConsumer consumer, float x, float y, float z,
                              Vector3f normal, float halfSize, Sprite sprite, int rgb, float alpha) {
        if (drawingDark) rgb = DARKNESS;
        // Normalises a copy, so the caller's vector is unchanged. The 0.99 test swaps the seed
        // vector when the normal is nearly vertical, where the cross product with +Y would vanish.
        Vector3f n = new Vector3f(normal).normalize();
        // Any world vector not parallel to the normal seeds the in-plane basis.
        Vector3f a = Math.abs(n.y()) < 0.99f
                ? new Vector3f(0, 1, 0).cross(n).normalize()
                : new Vector3f(1, 0, 0).cross(n).normalize();
        // n × a is already unit length and perpendicular to both, so a and b form an orthonormal
        // in-plane pair before they are scaled.
        Vector3f b = new Vector3f(n).cross(a).normalize();
        a.mul(halfSize);
        b.mul(halfSize);

        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, bl = rgb & 0xFF;
        int al = Math.round(Math.min(alpha, 1f) * 255);

        consumer.addVertex(x - a.x() - b.x(), y - a.y() - b.y(), z - a.z() - b.z())
                .setUv(sprite.u0, sprite.v1).setColor(r, g, bl, al);
        consumer.addVertex(x + a.x() - b.x(), y + a.y() - b.y(), z + a.z() - b.z())
                .setUv(sprite.u1, sprite.v1).setColor(r, g, bl, al);
        consumer.addVertex(x + a.x() + b.x(), y + a.y() + b.y(), z + a.z() + b.z())
                .setUv(sprite.u1, sprite.v0).setColor(r, g, bl, al);
        consumer.addVertex(x - a.x() + b.x(), y - a.y() + b.y(), z - a.z() + b.z())
                .setUv(sprite.u0, sprite.v0).setColor(r, g, bl, al);
    }

    // =======================================================================
    // INTERNALS
    // =======================================================================

    /** One live effect; state mutates only in {@link #tick}, {@link #render} just interpolates. */
    abstract static class Effect {
        int age;
        final int life;
        /** Dark at spawn: drawn by the dark batch instead of the main one. */
        final boolean dark = Fx.darkLight;
        /** Pixel at spawn ({@link #pixeling}): drawn by {@link Fx#renderPixels} while the pixel layer is on. */
        final boolean pixel = Fx.pixelLight;
        /** Effect seed for render-time randomness; see {@link #nextSeed}. */
        final float seed = Fx.nextSeed();
        /** Frustum verdict for the current frame, refreshed by {@link #render}. */
        boolean shown = true;

        Effect(int life) {
            // Life is at least 1, so progress() never divides by zero. A life-1 effect is ticked
            // once and then removed.
            this.life = Math.max(1, life);
        }

        /** @return false once dead */
        boolean tick() {
            // Returns false on the tick where age reaches life.
            return ++age < life;
        }

        /** 0 at spawn, approaching 1 at death, partial-tick smooth. */
        float progress(float partialTick) {
            // Clamped because partialTick can push age + partialTick past life.
            return Math.min(1f, (age + partialTick) / life);
        }

        /** Rough on-screen test for the current interpolated state; true keeps drawing. */
        boolean seen(float partialTick) {
            return true;
        }

        /** Emit this effect into the given batch, camera-relative. */
        abstract void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick);

        /** Same effect on the pixel-art layer, via {@link PixelBits}. */
        abstract void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick);
    }

    // =======================================================================
    // handle-backed effects
    // =======================================================================

    /**
     * A single particle the caller configures through its handle: drag, gravity, attraction to a
     * target, flutter, breeze, settling and more.
     */
    public static final class Mote extends Effect {
        /** Within this of an {@link #attract} target, the mote is consumed ({@link #tick} returns false). */
        private static final double ARRIVED = 0.07;

        private double x, y, z, prevX, prevY, prevZ;
        private double vx, vy, vz;
        private final float size;
        private final int rgb;
        private final float alpha;
        private float drag = 0.9f;
        private float gravity;
        private float roll = RANDOM.nextFloat() * 6.28f;
        private float spin = (RANDOM.nextFloat() - 0.5f) * 0.2f;
        private Sprite sprite = Sprite.GLOW;
        private Supplier<Vec3> attractor;
        private float pull;
        /**
         * MAX_VALUE means no target distance has been sampled yet. It stays that way with no
         * attractor, or while the attractor supplies null, and render then skips the arrival fade.
         */
        private double near = Double.MAX_VALUE;
        private double prevNear = Double.MAX_VALUE;
        private boolean grow, hot = true;
        private float flutter;
        private final float flutterPhase = RANDOM.nextFloat() * 6.28f;
        private final float flutterRate = 0.12f + RANDOM.nextFloat() * 0.1f;
        private double breezeX;
        private double breezeZ;
        /** Once it falls into a solid block it stops moving and spinning. */
        private boolean settle;
        private boolean settled;

        Mote(Vec3 pos, Vec3 velocity, int life, float size, int rgb, float alpha) {
            super(life);
            prevX = this.x = pos.x;
            prevY = this.y = pos.y;
            prevZ = this.z = pos.z;
            vx = velocity.x;
            vy = velocity.y;
            vz = velocity.z;
            this.size = size;
            this.rgb = rgb;
            this.alpha = alpha;
        }

        /** Velocity retained per tick; low values decelerate fast. */
        public Mote drag(float drag) {
            this.drag = drag;
            return this;
        }

        /** Extra downward velocity per tick, gently sinking the mote. */
        public Mote gravity(float gravity) {
            this.gravity = gravity;
            return this;
        }

        public Mote sprite(Sprite sprite) {
            this.sprite = sprite;
            return this;
        }

        /** Pulls the mote toward {@code target} each tick; entering {@link #ARRIVED}'s radius deletes it. */
        public Mote attract(Supplier<Vec3> target, float strength) {
            this.attractor = target;
            this.pull = strength;
            return this;
        }

        /** Swells quickly then fades over the tail end — a spirit flaring out, not dying. */
        public Mote grow() {
            this.grow = true;
            return this;
        }

        /** Fades in over the first {@code fraction} of life. */
        public Mote fadeIn(float fraction) {
            this.fadeIn = fraction;
            return this;
        }

        /** No white-hot core: for soot, smoke, and other cool motes. */
        public Mote cool() {
            this.hot = false;
            return this;
        }

        /** Erratic acceleration each tick — the difference between drifting and dancing. */
        public Mote flutter(float strength) {
            this.flutter = strength;
            return this;
        }

        /** Constant horizontal acceleration per tick. */
        public Mote breeze(double x, double z) {
            this.breezeX = x;
            this.breezeZ = z;
            return this;
        }

        /**
         * Lets the mote come to rest on the first solid block it falls into: it stops moving and
         * spinning for the rest of its life.
         */
        public Mote settle() {
            this.settle = true;
            return this;
        }

        /** Extra roll per tick, rad/t — gives SHARD/GLINT sprites a tumble. */
        public Mote spin(float spin) {
            this.spin = spin;
            return this;
        }

        /** Initial roll in place of the random default (rad). */
        public Mote roll(float roll) {
            this.roll = roll;
            return this;
        }

        private float fadeIn;

        @Override
        boolean tick() {
            prevX = x;
            prevY = y;
            prevZ = z;
            if (attractor != null) {
                Vec3 target = attractor.get();
                if (target != null) {
                    double dx = target.x - x, dy = target.y - y, dz = target.z - z;
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // On the first sample prevNear takes the current distance, so render never
                    // interpolates from the MAX_VALUE sentinel.
                    prevNear = near == Double.MAX_VALUE ? dist : near;
                    near = dist;
                    // Returns before super.tick(), so age does not advance on the tick the mote is
                    // consumed.
                    if (dist < ARRIVED) return false; // arrived — consumed on this tick
                    // Inverse-distance steering, clamped so the pull stays bounded up close.
                    double k = pull / Math.max(dist, 0.25);
                    // The added speed is (dx, dy, dz)·k. Beyond 0.25 blocks that equals the unit
                    // direction times pull, a constant push. Inside 0.25 it shrinks linearly: pull
                    // 0.02 at a distance of 0.1 adds 0.008.
                    vx += dx * k;
                    vy += dy * k;
                    vz += dz * k;
                }
            }
            // Attraction is applied above this guard, so a settled mote that has a target still
            // moves toward it.
            if (!settled) {
                if (flutter > 0f) {
                    // z runs at 1.31 times the x frequency, so the horizontal wobble does not
                    // trace a closed circle.
                    float phase = age * flutterRate + flutterPhase;
                    vx += Mth.cos(phase) * flutter;
                    vz += Mth.sin(phase * 1.31f) * flutter;
                }
                vx += breezeX;
                vz += breezeZ;
                vy -= gravity;
                // Probes the position the mote would reach this tick, and only while it is
                // falling. A rising mote passes through blocks.
                if (settle && vy < 0 && solidAt(x + vx, y + vy, z + vz)) {
                    settled = true;
                    vx = vy = vz = 0;
                    spin = 0f;
                }
            }
            x += vx;
            y += vy;
            z += vz;
            // Drag is applied after the move, so a freshly set velocity moves the mote in full on
            // its first tick. Falling speed levels off at gravity·drag/(1−drag): gravity 0.01 with
            // drag 0.9 gives 0.09 blocks per tick.
            vx *= drag;
            vy *= drag;
            vz *= drag;
            roll += spin;
            return super.tick();
        }

        /** Whether the block at {@code (x, y, z)} has a collision shape. */
        private static boolean solidAt(double x, double y, double z) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return false;
            BlockPos pos = BlockPos.containing(x, y, z);
            BlockState state = level.getBlockState(pos);
            return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
        }

        @Override
        boolean seen(float partialTick) {
            return Fx.seen(Mth.lerp(partialTick, prevX, x), Mth.lerp(partialTick, prevY, y),
                    Mth.lerp(partialTick, prevZ, z), size * 1.5f + 0.05f);
        }

        @Override
        void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            float t = progress(partialTick);
            float fade = grow
                    ? Ease.smoothstep(0f, 0.35f, t) * (1f - Ease.inCubic(t))
                    : 1f - Ease.inCubic(t);
            // A growing mote scales between 60% and 100% of size along with its fade. Otherwise it
            // shrinks linearly to 55% of size at death.
            float s = size * (grow ? 0.6f + 0.4f * fade : 1f - 0.45f * t);
            // The fade-in is applied after s is computed, so it dims the mote without shrinking
            // it.
            if (fadeIn > 0f) fade *= Ease.smoothstep(0f, fadeIn, t);
            if (near != Double.MAX_VALUE) {
                // Fade out while closing in on the consume radius rather than popping out there.
                fade *= Ease.smoothstep(0.07f, 0.32f, (float) Mth.lerp(partialTick, prevNear, near));
            }
            float px = (float) (Mth.lerp(partialTick, prevX, x) - cam.x);
            float py = (float) (Mth.lerp(partialTick, prevY, y) - cam.y);
            float pz = (float) (Mth.lerp(partialTick, prevZ, z) - cam.z);
            // The roll is extrapolated by spin·partialTick, so the tumble turns smoothly between
            // ticks.
            Fx.billboard(consumer, px, py, pz, left, up, s, roll + spin * partialTick,
                    sprite, rgb, alpha * fade);
            // Glow motes keep a white-hot core unless cooled.
            if (sprite == Sprite.GLOW && hot) {
                // The core is 38% of the size at 55% alpha, with no roll.
                Fx.billboard(consumer, px, py, pz, left, up, s * 0.38f, 0f,
                        Sprite.GLOW, 0xFFFFFF, alpha * fade * 0.55f);
            }
        }

        @Override
        void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            // Mirrors the envelope in render; change both together or the two layers drift apart.
            float t = progress(partialTick);
            float fade = grow
                    ? Ease.smoothstep(0f, 0.35f, t) * (1f - Ease.inCubic(t))
                    : 1f - Ease.inCubic(t);
            float s = size * (grow ? 0.6f + 0.4f * fade : 1f - 0.45f * t);
            if (fadeIn > 0f) fade *= Ease.smoothstep(0f, fadeIn, t);
            if (near != Double.MAX_VALUE) fade *= Ease.smoothstep(0.07f, 0.32f, (float) Mth.lerp(partialTick, prevNear, near));
            Vec3 at = PixelBits.at(Mth.lerp(partialTick, prevX, x), Mth.lerp(partialTick, prevY, y), Mth.lerp(partialTick, prevZ, z), cam);
            PixelBits.mote(consumer, sprite, at, left, up, s, roll + spin * partialTick, rgb, alpha * fade, dark, seed);
        }
    }

    // =======================================================================
    // fire-and-forget effects
    // =======================================================================

    /** Anchor re-read each frame; a null anchor draws nothing. */
    static final class Pulse extends Effect {
        private final Supplier<Vec3> center;
        private final Vector3f normal;
        private final float fromRadius, toRadius;
        private final int rgb;
        private final float alpha;
        private final Sprite sprite;

        Pulse(Supplier<Vec3> center, Vector3f normal, float fromRadius, float toRadius,
              int life, int rgb, float alpha, Sprite sprite) {
            super(life);
            this.center = center;
            this.normal = normal;
            this.fromRadius = fromRadius;
            this.toRadius = toRadius;
            this.rgb = rgb;
            this.alpha = alpha;
            this.sprite = sprite;
        }

        @Override
        void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            Vec3 c = center.get();
            if (c == null) return;
            float t = progress(partialTick);
            float radius;
            float a;
            if (toRadius < fromRadius) {
                // Collapse: hover briefly, then the ring eats itself inward.
                radius = Ease.lerp(fromRadius, toRadius, Ease.inCubic(t) * 0.7f + t * 0.3f);
                // The linear 30% term moves the collapse from its first tick, while the cubic 70%
                // leaves most of the inward travel for late in life.
                a = alpha * Ease.smoothstep(0f, 0.3f, t) * (1f - Ease.smoothstep(0.85f, 1f, t));
            } else {
                radius = Ease.lerp(fromRadius, toRadius, Ease.outCubic(t));
                a = alpha * Ease.smoothstep(0f, 0.06f, t) * (1f - Ease.smoothstep(0.2f, 1f, t));
            }
            float x = (float) (c.x - cam.x);
            float y = (float) (c.y - cam.y);
            float z = (float) (c.z - cam.z);
            // A null normal billboards the ring toward the camera. Otherwise planar() orients it
            // and leaves the caller's vector unchanged.
            if (normal == null) {
                Fx.billboard(consumer, x, y, z, left, up, radius, 0f, sprite, rgb, a);
            } else {
                Fx.planar(consumer, x, y, z, normal, radius, sprite, rgb, a);
            }
        }

        @Override
        void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            Vec3 c = center.get();
            if (c == null) return;
            float t = progress(partialTick);
            float radius;
            float a;
            if (toRadius < fromRadius) {
                // Collapse: hover briefly, then the ring eats itself inward.
                radius = Ease.lerp(fromRadius, toRadius, Ease.inCubic(t) * 0.7f + t * 0.3f);
                a = alpha * Ease.smoothstep(0f, 0.3f, t) * (1f - Ease.smoothstep(0.85f, 1f, t));
            } else {
                radius = Ease.lerp(fromRadius, toRadius, Ease.outCubic(t));
                a = alpha * Ease.smoothstep(0f, 0.06f, t) * (1f - Ease.smoothstep(0.2f, 1f, t));
            }
            PixelBits.pulse(consumer, sprite, PixelBits.at(c.x, c.y, c.z, cam), normal, left, up, radius, rgb, a, dark, seed);
        }
    }

    static final class Flash extends Effect {
        private final Supplier<Vec3> anchor;
        private final float size;
        private final int rgb;
        private final float alpha;

        Flash(Supplier<Vec3> anchor, float size, int life, int rgb, float alpha) {
            super(life);
            this.anchor = anchor;
            this.size = size;
            this.rgb = rgb;
            this.alpha = alpha;
        }

        @Override
        void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            Vec3 p = anchor.get();
            if (p == null) return;
            float t = progress(partialTick);
            // The bloom rises over the first 15% of life and falls over the remaining 85%. With
            // life 20, it rises over the first 3 ticks.
            float bloom = t < 0.15f ? Ease.outCubic(t / 0.15f) : 1f - Ease.outCubic((t - 0.15f) / 0.85f);
            float x = (float) (p.x - cam.x);
            float y = (float) (p.y - cam.y);
            float z = (float) (p.z - cam.z);
            // Corona under a core mixed toward white.
            Fx.billboard(consumer, x, y, z, left, up, size * (0.6f + 0.4f * bloom), 0f, Sprite.GLOW, rgb, alpha * bloom);
            // The core is 35% of the size, mixed 70% toward white, and does not scale with the
            // bloom.
            Fx.billboard(consumer, x, y, z, left, up, size * 0.35f, 0f, Sprite.GLOW,
                    Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.7f), alpha * bloom);
            // Four-point star: the spark sprite, rolled.
            Fx.billboard(consumer, x, y, z, left, up, size * 1.4f * (0.5f + 0.5f * bloom),
                    0.785f + 0.5f * t, Sprite.SPARK, rgb, alpha * bloom * 0.6f);
        }

        @Override
        void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            Vec3 p = anchor.get();
            if (p == null) return;
            float t = progress(partialTick);
            // One pop with the same envelope, drawn as pixels.
            float bloom = t < 0.15f ? Ease.outCubic(t / 0.15f) : 1f - Ease.outCubic((t - 0.15f) / 0.85f);
            PixelBits.pop(consumer, PixelBits.at(p.x, p.y, p.z, cam), left, up,
                    size * 0.55f * (0.6f + 0.4f * bloom),
                    rgb, PixelArt.hot(rgb), alpha * bloom, dark, seed);
        }
    }

    final static class Beam extends Effect {
        private final Supplier<Vec3> from, to;
        private final float width;
        private final int rgb;
        private final float alpha;
        private final int reach;

        Beam(Supplier<Vec3> from, Supplier<Vec3> to, float width, int life, int rgb, float alpha, int reach) {
            super(life);
            this.from = from;
            this.to = to;
            this.width = width;
            this.rgb = rgb;
            this.alpha = alpha;
            this.reach = reach;
        }

        @Override
        void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            Vec3 start = from.get();
            Vec3 end = to.get();
            if (start == null || end == null) return;
            float ticks = age + partialTick;
            // For a timed beam, fading waits until the head has arrived. With life 20 and reach 5,
            // t is 0 up to tick 5 and reaches 1 at tick 20. Before tick 5 the negative numerator
            // clamps to 0.
            float t = reach <= 0 ? progress(partialTick)
                    : Ease.clamp01((ticks - reach) / Math.max(1, life - reach));
            float a = alpha * (1f - Ease.inCubic(t));
            float w = width * (1f - 0.6f * t); // necks down as it dies
            // The far end rides the shot's head, so the traveling streak needs nothing of its own.
            Vec3 a0 = start.subtract(cam);
            // The far end is lerped from start toward end by the travel fraction, so the drawn
            // streak grows toward `to` over reachTicks.
            Vec3 b0 = start.lerp(end, Fx.reached(ticks, reach)).subtract(cam);
            Fx.line(consumer, a0, b0, w, Sprite.STREAK, rgb, a);
            // The inner core is 35% of the width, mixed 70% toward white, at 80% alpha.
            Fx.line(consumer, a0, b0, w * 0.35f, Sprite.STREAK, Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.7f), a * 0.8f);
        }

        @Override
        void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            Vec3 start = from.get();
            Vec3 end = to.get();
            if (start == null || end == null) return;
            float ticks = age + partialTick;
            float t = reach <= 0 ? progress(partialTick)
                    : Ease.clamp01((ticks - reach) / Math.max(1, life - reach));
            PixelBits.streak(consumer, start.subtract(cam), start.lerp(end, Fx.reached(ticks, reach)).subtract(cam),
                    width * 0.6f * (1f - 0.6f * t), rgb, alpha * (1f - Ease.inCubic(t)), dark, seed);
        }
    }

    // =======================================================================
    // HANDLE halves
    // =======================================================================

    /**
     * A tumbling spark with simple physics: gravity, drag, and a bounce off solid blocks. Unlike
     * {@link Mote} it does not steer — it has a velocity that plays out and a life that ends — so
     * it suits showers, cascades, and shrapnel. The returned handle may be discarded.
     */
    public static final class Spark extends Effect {
        private double x, y, z, prevX, prevY, prevZ;
        private double vx, vy, vz;
        private final float width;
        private final int rgb;
        private final float alpha;
        private float gravity = 0.04f;
        private float drag = 0.95f;
        private float bounce = 0.38f;

        Spark(Vec3 pos, Vec3 velocity, int life, float width, int rgb, float alpha) {
            super(life);
            prevX = this.x = pos.x;
            prevY = this.y = pos.y;
            prevZ = this.z = pos.z;
            vx = velocity.x;
            vy = velocity.y;
            vz = velocity.z;
            this.width = width;
            this.rgb = rgb;
            this.alpha = alpha;
        }

        public Spark gravity(float gravity) {
            this.gravity = gravity;
            return this;
        }

        public Spark drag(float drag) {
            this.drag = drag;
            return this;
        }

        /** Fraction of impact speed kept: 0 dies dead, values near 1 skip across the ground. */
        public Spark bounce(float bounce) {
            this.bounce = bounce;
            return this;
        }

        @Override
        boolean tick() {
            prevX = x;
            prevY = y;
            prevZ = z;
            // Test each axis against the level separately, so a spark hitting one face keeps
            // moving along the others.
            vy -= gravity;
            // Tests the vertical axis first, after gravity. On a vertical hit, horizontal speed
            // also loses 30%, which acts as ground friction. Each axis probes only its own step
            // from the current position, so a corner hit can reverse more than one axis.
            if (Mote.solidAt(x, y + vy, z)) {
                // Reflects and damps the vertical speed. With the default bounce of 0.38, a spark
                // hitting at 0.5 leaves at 0.19.
                vy = -vy * bounce;
                vx *= 0.7;
                vz *= 0.7;
            }
            if (Mote.solidAt(x + vx, y, z)) vx = -vx * bounce;
            if (Mote.solidAt(x, y, z + vz)) vz = -vz * bounce;
            x += vx;
            y += vy;
            z += vz;
            // With the defaults (gravity 0.04, drag 0.95), falling speed levels off near
            // 0.04·0.95/0.05 = 0.76 blocks per tick.
            vx *= drag;
            vy *= drag;
            vz *= drag;
            return super.tick();
        }

        @Override
        boolean seen(float partialTick) {
            // The streak reaches back along the velocity, so cull on both ends.
            double hx = Mth.lerp(partialTick, prevX, x);
            double hy = Mth.lerp(partialTick, prevY, y);
            double hz = Mth.lerp(partialTick, prevZ, z);
            // The cull box spans the head and the tail, 1.3 velocities behind. It reaches 0.05
            // lower to cover the fallback tail used when the spark is nearly still.
            return Fx.seen(hx, hy, hz, hx - vx * 1.3, hy - vy * 1.3 - 0.05, hz - vz * 1.3, width * 2.4f + 0.05f);
        }

        @Override
        void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            float t = progress(partialTick);
            float fade = 1f - Ease.inCubic(t);
            // Starts white-hot and cools to its own colour.
            int colour = Spectrum.Palette.mix(0xFFFFFF, rgb, Ease.smoothstep(0f, 0.45f, t));
            Vec3 head = new Vec3(Mth.lerp(partialTick, prevX, x) - cam.x,
                    Mth.lerp(partialTick, prevY, y) - cam.y,
                    Mth.lerp(partialTick, prevZ, z) - cam.z);
            // The tail follows the current velocity, not an interpolated one.
            Vec3 tail = head.subtract(vx * 1.3, vy * 1.3, vz * 1.3);
            // A nearly still spark must not collapse to a degenerate sliver and vanish.
            if (head.distanceToSqr(tail) < 0.0025) tail = head.subtract(0, 0.05, 0);
            // 0.0025 is 0.05², so any tail shorter than 0.05 blocks is replaced by one hanging
            // 0.05 straight down.
            float w = width * (1f - 0.5f * t);
            Fx.line(consumer, tail, head, w, Sprite.STREAK, colour, alpha * fade);
            Fx.billboard(consumer, (float) head.x, (float) head.y, (float) head.z,
                    left, up, w * 1.6f, 0f, Sprite.GLOW, colour, alpha * fade * 0.8f);
        }

        @Override
        void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            float t = progress(partialTick);
            // The pixel layer steps the colour: half-white for the first 30% of life, then plain
            // rgb.
            int colour = t < 0.3f ? Spectrum.Palette.mix(0xFFFFFF, rgb, 0.5f) : rgb;
            Vec3 head = PixelBits.at(Mth.lerp(partialTick, prevX, x), Mth.lerp(partialTick, prevY, y), Mth.lerp(partialTick, prevZ, z), cam);
            Vec3 tail = head.subtract(vx * 1.3, vy * 1.3, vz * 1.3);
            if (head.distanceToSqr(tail) < 0.0025) tail = head.subtract(0, 0.05, 0);
            PixelBits.streak(consumer, tail, head, width * (1f - 0.5f * t), colour, alpha * (1f - Ease.inCubic(t)), dark, seed);
        }
    }

    // =======================================================================
    // the soft particle smoke
    // =======================================================================

    /** A camera-facing quad stretched from {@code a} to {@code b}: streaks, laser dashes, trails. */
    public static void line(VertexConsumer consumer, Vec3 a, Vec3 b, float width,
                            Sprite sprite, int rgb, float alpha) {
        if (alpha <= 0.003f || width <= 0f) return;
        if (drawingDark) rgb = DARKNESS;
        Vec3 along = b.subtract(a);
        Vec3 mid = a.add(b).scale(0.5);
        // The points are camera-relative, so mid is the view ray to the line's midpoint. Crossing
        // it with the line gives a side vector perpendicular to both, which keeps the quad facing
        // the camera. Coincident endpoints also give a zero side vector, so they draw nothing.
        Vec3 side = along.cross(mid);
        double length = side.length();
        if (length < 1e-6) return; // line points straight at the camera: no usable side vector
        // Scales the side vector to half the width, so the quad is exactly width across.
        side = side.scale(width / 2.0 / length);
        // Each end reaches half a width past its point. With width 0.2, a line from 0 to 1 spans
        // -0.1 to 1.1.
        Vec3 ext = along.normalize().scale(width * 0.5); // extend past both ends
        Vec3 p0 = a.subtract(ext);
        Vec3 p1 = b.add(ext);

        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, bl = rgb & 0xFF;
        int al = Math.round(Math.min(alpha, 1f) * 255);

        consumer.addVertex((float) (p0.x - side.x), (float) (p0.y - side.y), (float) (p0.z - side.z))
                .setUv(sprite.u0, sprite.v1).setColor(r, g, bl, al);
        consumer.addVertex((float) (p1.x - side.x), (float) (p1.y - side.y), (float) (p1.z - side.z))
                .setUv(sprite.u1, sprite.v1).setColor(r, g, bl, al);
        consumer.addVertex((float) (p1.x + side.x), (float) (p1.y + side.y), (float) (p1.z + side.z))
                .setUv(sprite.u1, sprite.v0).setColor(r, g, bl, al);
        consumer.addVertex((float) (p0.x + side.x), (float) (p0.y + side.y), (float) (p0.z + side.z))
                .setUv(sprite.u0, sprite.v0).setColor(r, g, bl, al);
    }

    /**
     * Wispy smoke: a soft puff ({@link Sprite#SMOKE} or {@link Sprite#BILLOW}) that rises, swells,
     * and fades in then out, its shade scaled by the light where it drifts.
     */
    public static final class Smoke {
        private double x, y, z, prevX, prevY, prevZ;
        private double vx, vy, vz;
        private final int life;
        private int age;
        private final float size;
        private final int shade;
        private final float alpha;
        private float drag = 0.94f;
        private float rise;
        private float grow = 2.2f;
        private float roll = RANDOM.nextFloat() * 6.28f;
        private float spin = (RANDOM.nextFloat() - 0.5f) * 0.02f;
        /** Colour the puff starts from while young, or -1 for none. */
        private int glow = -1;
        private float glowFraction;
        /** Sampled light at the puff, refreshed as it drifts. */
        private float light = 1f;
        /**
         * Picked once at spawn, so a puff keeps its sprite for life.
         */
        private final Sprite sprite = RANDOM.nextBoolean() ? Sprite.SMOKE : Sprite.BILLOW;
        /**
         * Smoke captures only the pixel flag. It has no dark field, and its render never checks
         * drawingDark, so dark(true) does not affect puffs.
         */
        final boolean pixel = Fx.pixelLight;
        private final float seed = Fx.nextSeed();
        /** Camera distance² for the current frame, written by {@link #render} for the back-to-front sort. */
        double depth;
        /** Frustum verdict for the current frame, refreshed by {@link #render}. */
        boolean shown = true;

        Smoke(Vec3 pos, Vec3 velocity, int life, float size, int shade, float alpha) {
            prevX = this.x = pos.x;
            prevY = this.y = pos.y;
            prevZ = this.z = pos.z;
            vx = velocity.x;
            vy = velocity.y;
            vz = velocity.z;
            this.life = Math.max(1, life);
            this.size = size;
            this.shade = shade;
            this.alpha = alpha;
            // Light is sampled at spawn, so a puff is shaded correctly from its first frame.
            light = lightAt(pos);
        }

        public Smoke drag(float drag) {
            this.drag = drag;
            return this;
        }

        /** Per-tick upward acceleration. */
        public Smoke rise(float rise) {
            this.rise = rise;
            return this;
        }

        /** How much the puff swells over its life. */
        public Smoke grow(float grow) {
            this.grow = grow;
            return this;
        }

        /** Tints the puff with the given colour, blending to its shade over the first {@code fraction} of life. */
        public Smoke glow(int rgb, float fraction) {
            this.glow = rgb;
            this.glowFraction = fraction;
            return this;
        }

        boolean tick() {
            prevX = x;
            prevY = y;
            prevZ = z;
            // Rise is added before drag, so rising speed levels off at rise·drag/(1−drag). Rise
            // 0.002 with the default drag of 0.94 gives about 0.031 blocks per tick.
            vy += rise;
            x += vx;
            y += vy;
            z += vz;
            vx *= drag;
            vy *= drag;
            vz *= drag;
            roll += spin;
            // Re-sample as the puff drifts, every 10 ticks.
            if (age % 10 == 0) light = lightAt(new Vec3(x, y, z));
            // The light re-sample above runs before age is incremented, on ticks where age is 0,
            // 10, 20 and so on. A puff of life 25 samples at spawn and then three more times.
            return ++age < life;
        }

        /** Normalised age; the most-faded puff is evicted first when the list is full. */
        float faded() {
            // Age 30 of life 40 gives 0.75. Puffs of different lifetimes compare by fraction, not
            // by raw age.
            return (float) age / life;
        }

        /** Rough on-screen test for the current interpolated position; true keeps drawing. */
        boolean seen(float partialTick) {
            return Fx.seen(Mth.lerp(partialTick, prevX, x), Mth.lerp(partialTick, prevY, y),
                    Mth.lerp(partialTick, prevZ, z), size * Math.max(1f, grow) * 1.5f + 0.05f);
        }

        /** Camera distance² at the current tick position — the back-to-front sort key. */
        double distanceSqr(Vec3 cam) {
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * How lit a position is, 0.18..1: sky light dimmed by the level's sky darkening, or block
         * light at 80%, whichever is brighter.
         */
        private static float lightAt(Vec3 pos) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return 1f;
            BlockPos at = BlockPos.containing(pos);
            float sky = level.getBrightness(LightLayer.SKY, at) / 15f
                    * (1f - level.getSkyDarken(1f) / 11f * 0.85f);
            float block = level.getBrightness(LightLayer.BLOCK, at) / 15f;
            // Block light counts at 80%, and the floor is 0.18. Full darkness gives 0.18, and
            // block light 15 under no sky gives 0.18 + 0.82·0.8 = 0.836.
            return 0.18f + 0.82f * Math.max(sky, block * 0.8f);
        }

        void render(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            float t = Math.min(1f, (age + partialTick) / life);
            // Quick fade in, then a long fade out.
            float a = alpha * Ease.smoothstep(0f, 0.08f, t) * (1f - Ease.smoothstep(0.35f, 1f, t));
            // Skips the vertex work for invisible puffs. The pixel path has no such early return.
            if (a <= 0.003f) return;
            float s = size * (1f + (grow - 1f) * Ease.outCubic(t));
            int colour = scale(shade, light);
            // -1 means no glow; any rgb from 0 to 0xFFFFFF passes the test. The tint applies only
            // while t is below glowFraction.
            if (glow >= 0 && t < glowFraction) {
                colour = Spectrum.Palette.mix(glow, colour, Ease.smoothstep(0f, glowFraction, t));
            }

            float px = (float) (Mth.lerp(partialTick, prevX, x) - cam.x);
            float py = (float) (Mth.lerp(partialTick, prevY, y) - cam.y);
            float pz = (float) (Mth.lerp(partialTick, prevZ, z) - cam.z);
            float cos = (float) Math.cos(roll);
            float sin = (float) Math.sin(roll);
            float ax = (left.x() * cos + up.x() * sin) * s;
            float ay = (left.y() * cos + up.y() * sin) * s;
            float az = (left.z() * cos + up.z() * sin) * s;
            float bx = (up.x() * cos - left.x() * sin) * s;
            float by = (up.y() * cos - left.y() * sin) * s;
            float bz = (up.z() * cos - left.z() * sin) * s;

            int r = colour >> 16 & 0xFF, g = colour >> 8 & 0xFF, b = colour & 0xFF;
            int al = Math.round(Math.min(a, 1f) * 255);
            consumer.addVertex(px - ax - bx, py - ay - by, pz - az - bz)
                    .setUv(sprite.u1, sprite.v1).setColor(r, g, b, al);
            consumer.addVertex(px - ax + bx, py - ay + by, pz - az + bz)
                    .setUv(sprite.u1, sprite.v0).setColor(r, g, b, al);
            consumer.addVertex(px + ax + bx, py + ay + by, pz + az + bz)
                    .setUv(sprite.u0, sprite.v0).setColor(r, g, b, al);
            consumer.addVertex(px + ax - bx, py + ay - by, pz + az - bz)
                    .setUv(sprite.u0, sprite.v1).setColor(r, g, b, al);
        }

        /** The same puff on the pixel-art layer, via {@link PixelBits}. */
        void renderPixels(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
            float t = Math.min(1f, (age + partialTick) / life);
            float a = alpha * Ease.smoothstep(0f, 0.08f, t) * (1f - Ease.smoothstep(0.35f, 1f, t));
            float s = size * (1f + (grow - 1f) * Ease.outCubic(t));
            int colour = scale(shade, light);
            if (glow >= 0 && t < glowFraction) {
                colour = Spectrum.Palette.mix(glow, colour, Ease.smoothstep(0f, glowFraction, t));
            }
            Vec3 at = PixelBits.at(Mth.lerp(partialTick, prevX, x), Mth.lerp(partialTick, prevY, y), Mth.lerp(partialTick, prevZ, z), cam);
            PixelBits.puff(consumer, at, left, up, s, colour, a, seed);
        }

        private static int scale(int rgb, float k) {
            int r = Math.round((rgb >> 16 & 0xFF) * k);
            int g = Math.round((rgb >> 8 & 0xFF) * k);
            int b = Math.round((rgb & 0xFF) * k);
            // Clamps each channel, so k above 1 saturates at 255 instead of spilling into the next
            // channel. For example, 0x808080 at k = 0.5 gives 0x404040.
            return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
    }
}
