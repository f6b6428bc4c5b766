/*
 * Gives marked living entities their client-side look: motes, smoke and flashes once per tick, and
 * every frame the shield sphere and the light crystal. tick(ClientLevel) walks each marked entity
 * within 64 blocks of the camera, spawns effects through Fx for every unexpired mark, and records
 * shield-amount drops as strikes. Each frame either render (smooth, batched into the HARDLIGHT
 * buffer) or renderPixels (into a caller's consumer) draws, chosen by PixelArt.on(). Both feed the
 * same shield and crystal geometry through the Panels and Prisms interfaces. Static maps keyed by
 * entity id carry shield amounts, start ticks, strike ticks and unfold directions between calls,
 * and a sweep every 100 ticks prunes them.
 */
package io.github.priteto.createlanterns.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.PixelArt;
import io.github.priteto.createlanterns.client.render.PixelMarks;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.LightMarks;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The marks' look on the client: per-tick motes for each mark kind, and every
 * frame the sphere-shield and the light crystal, drawn either smooth or
 * through the pixel-art pipeline.
 *
 * <p>The shield is not drawn for the bearer's own first-person view.
 */
public final class MarkVisuals {

    /** How far a mark is worth drawing. */
    private static final double VIEW_RANGE = 64.0D;

    /**
     * Immediate buffer source that starts with a 1 << 14 = 16384 byte builder. Only render uses
     * it, for the HARDLIGHT type, and it flushes it at the end of each call.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 14));

    /** Last tick's shield amounts, so a drop can be caught as a strike. */
    private static final Int2FloatMap SHIELD_AMOUNTS = new Int2FloatOpenHashMap();
    /** The start tick of the shield each stored amount belongs to. */
    private static final Int2LongMap SHIELD_STARTS = new Int2LongOpenHashMap();
    /**
     * Entity id to the game tick of its last shield-amount drop. shield() reads it to fade a flare
     * out over 8 ticks after that tick.
     */
    private static final Int2LongMap STRUCK = new Int2LongOpenHashMap();

    /**
     * Counts the tryBurnOut calls that found fire to put out; burnOutCount() reads it.
     */
    private static int burnOutCount;

    private static final int PANELS = 3;

    /** Ticks a shield takes to form when it does not unfold from a fist. */
    private static final float SHIELD_FORM_TICKS = 8f;
    /**
     * Full spread of the fist unfold wave. unfoldDelay maps an angle of 0 to π onto 0 to 8 ticks,
     * so the panel facing away from the fist starts 8 ticks after the one facing it.
     */
    private static final float UNFOLD_TICKS = 8f;
    /**
     * Each panel's own grow time once its delay has passed. unfolding() also adds it to the window
     * in which a player's shield counts as freshly raised: 8 + 3 = 11 ticks.
     */
    private static final float PANEL_GROW_TICKS = 3f;

    /**
     * Static-only holder; no instances.
     */
    private MarkVisuals() {}

    @Nullable
    private static LightMarks.Marks marks(Entity owner) {
        // Reads the marks attachment without creating it, so null means the entity carries no
        // marks at all.
        return owner.getExistingDataOrNull(GLAttachments.MARKS);
    }

    // ─── CLIENT TICK ────────────────────────────────────

    public static void tick(ClientLevel level) {
        // The camera position serves only the range cull. Mark ages come from whole game ticks, so
        // the modulo throttles in the per-mark tick fire on exact ticks.
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        long now = level.getGameTime();

        for (LivingEntity living : LightMarks.markedOnClient(level)) {
            // Compares squared distance with 64² = 4096, so no square root is taken.
            if (living.distanceToSqr(cam) > (VIEW_RANGE * VIEW_RANGE)) continue;
            LightMarks.Marks marks = marks(living);
            if (marks == null || marks.isEmpty()) continue;

            for (LightMarks.Mark mark : marks.all()) {
                // A mark can stay in the attachment after it expires, so it is skipped once now
                // reaches until.
                if (now >= mark.until()) continue;
                // Only shields feed strike detection, which compares this tick's amount with the
                // one stored last tick.
                if (mark.kind() == LightMarks.Kind.SHIELD)
                    trackShieldAmount(living, mark, now);
                // Passes true to Fx.pixel for every kind except the two fire kinds, SCORCHED and
                // KINDLED.
                boolean vivid = mark.kind() != LightMarks.Kind.SCORCHED
                        && mark.kind() != LightMarks.Kind.KINDLED;
                Fx.pixel(vivid);
                // The finally resets Fx's pixel and dark flags even if spawning throws, so the
                // next mark starts with both false.
                try {
                    tick(mc, living, mark, now);
                } finally {
                    Fx.pixel(false);
                    Fx.dark(false);
                }
            }
        }

        // The per-entity caches must forget entities that are gone
        if (now % 100L == 0L) {
            SHIELD_AMOUNTS.keySet().removeIf(id -> level.getEntity(id) == null);
            SHIELD_STARTS.keySet().removeIf(id -> level.getEntity(id) == null);
            STRUCK.keySet().removeIf(id -> level.getEntity(id) == null);
            UNFOLDING.keySet().removeIf(id -> level.getEntity(id) == null);
        }
    }

    /**
     * Puts out scorching or kindled fire with a burst of flame, embers and
     * smoke. True if there was fire to put out.
     */
    public static boolean tryBurnOut(LivingEntity living) {
        LightMarks.Marks marks = marks(living);
        if (marks == null) return false;
        long now = living.level().getGameTime();
        // SCORCHED fire is preferred. KINDLED is used only when scorched is absent or has reached
        // its until tick.
        LightMarks.Mark fire = marks.get(LightMarks.Kind.SCORCHED);
        if (fire == null || now >= fire.until())
            fire = marks.get(LightMarks.Kind.KINDLED);
        // False when neither fire kind is live, so the caller knows nothing was put out.
        if (fire == null || now >= fire.until()) return false;

        RandomSource r = Fx.random();
        int rgb = fire.rgb();
        // Highlight tint: the mark colour blended with white at 0.55, picked for about one mote in
        // three.
        int hot = Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.55f);
        float w = living.getBbWidth(), h = living.getBbHeight();
        Vec3 feet = living.position();
        // Kindled fire also passes the registry entry matching its colour to Fx.light before the
        // burst.
        if (fire.kind() == LightMarks.Kind.KINDLED)
            Fx.light(GLRegistries.byHardLight(rgb));
        // The way out: the light scatters, everywhere, in whatever it was
        for (int k = 0; k < 14; k++) {
            Vec3 from = around(r, feet, w * 0.8, h * 0.7);
            Fx.mote(from, new Vec3(
                            (r.nextDouble() - 0.5) * 0.03,
                            0.07 + r.nextDouble() * 0.06,
                            (r.nextDouble() - 0.5) * 0.03),
                    10 + r.nextInt(8),
                    0.30f + r.nextFloat() * 0.35f,
                    r.nextInt(3) == 0 ? hot : rgb, 0.95f)
                    .sprite(r.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                    .drag(0.88f);
        }
        // Ten embers thrown outward. Before normalizing, the vertical component is 0.6 to 1.2 and
        // the sideways ones are -0.5 to 0.5, so every throw points upward. Speed is 0.08 to 0.16,
        // pulled back by gravity 0.004.
        for (int k = 0; k < 10; k++) {
            Vec3 out = new Vec3(r.nextDouble() - 0.5, 0.6 + r.nextDouble() * 0.6,
                    r.nextDouble() - 0.5).normalize();
            Fx.mote(around(r, feet, w * 0.5, h * 0.5),
                    out.scale(0.08 + r.nextDouble() * 0.08),
                    18 + r.nextInt(12), 0.06f, hot, 0.95f)
                    .sprite(Fx.Sprite.EMBER).gravity(0.004f).drag(0.95f);
        }
        // Four dark smoke puffs, raised by a fifth of the body height, that rise and grow.
        for (int k = 0; k < 4; k++)
            Fx.smoke(around(r, feet, w * 0.5, h * 0.4).add(0, h * 0.2, 0),
                            new Vec3(0, 0.025 + r.nextDouble() * 0.015, 0),
                            34 + r.nextInt(14), 0.30f + r.nextFloat() * 0.15f,
                            0x2E2A28, 0.40f)
                    .rise(0.0015f).grow(2.20f);
        Vec3 heart = feet.add(0, h * 0.5, 0);
        // A flash at mid-height sized 1.2 times the larger box side; a 0.6 by 1.8 player gives
        // 2.16.
        Fx.flash(() -> heart, Math.max(w, h) * 1.2f, 7, rgb, 0.55f);
        Fx.dark(false);
        // Counted only on this success path; every early return above leaves the count alone.
        burnOutCount++;
        return true;
    }

    public static int burnOutCount() {
        return burnOutCount;
    }

    private static void trackShieldAmount(LivingEntity living,
            LightMarks.Mark mark, long now) {
        // A previous amount counts only if it belongs to the same shield, by start tick. A freshly
        // raised shield therefore never reads as a strike against the last one.
        boolean had = SHIELD_AMOUNTS.containsKey(living.getId())
                && SHIELD_STARTS.get(living.getId()) == mark.start();
        SHIELD_STARTS.put(living.getId(), mark.start());
        // put returns the old value. When there was none, had is already false, so that value is
        // never compared.
        float previous = SHIELD_AMOUNTS.put(living.getId(), mark.amount());
        // A fall of more than 0.01 records a strike. Going from 6.0 to 5.5 stamps now; 6.0 to
        // 5.995 or any rise does not.
        if (had && mark.amount() < previous - 0.01f)
            STRUCK.put(living.getId(), now);
    }

    private static void tick(Minecraft mc, LivingEntity living,
                             LightMarks.Mark mark, long now) {
        RandomSource r = Fx.random();
        // Age counts whole ticks since the mark began. Every case below throttles with age % n, so
        // % 5 fires at ages 0, 5, 10 and so on.
        long age = now - mark.start();
        int rgb = mark.rgb();
        // The same white-blended highlight tint as in tryBurnOut, used for brighter motes.
        int hot = Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.55f);
        float w = living.getBbWidth(), h = living.getBbHeight();
        Vec3 feet = living.position();
        // Squared horizontal speed above 0.002, about 0.045 blocks per tick, counts as moving for
        // VANISHED and RAPTURE.
        boolean moving = living.getDeltaMovement().horizontalDistanceSqr() > 0.002;

        switch (mark.kind()) {
            case SHIELD -> {
                // The shield hums — except for the bearer's own first-person
                // eye, which must not wear its light
                if (age % 5L == 0 && !isFirstPersonSelf(mc, living)) {
                    Vec3 dir = randomOnSphere(r);
                    Fx.mote(middle(living).add(dir.scale(shieldRadius(living))),
                                    dir.scale(0.004), 10, 0.10f, hot, 0.80f)
                            .sprite(Fx.Sprite.GLINT).grow();
                }
            }
            case MENDING -> {
                // Motes drift up around the body
                if (age % 3L == 0) {
                    Vec3 from = around(r, feet, w * 0.7, h * 0.9);
                    Fx.mote(from, new Vec3(0, 0.025 + r.nextDouble() * 0.02, 0),
                                    22 + r.nextInt(10),
                                    0.05f + r.nextFloat() * 0.04f,
                                    r.nextInt(3) == 0 ? hot : rgb, 0.75f)
                            .grow().drag(0.97f);
                }
                // Every 14 ticks, a larger star that rises slowly and grows.
                if (age % 14L == 0) {
                    Fx.mote(around(r, feet, w * 0.6, h), new Vec3(0, 0.010, 0),
                                    18, 0.12f, hot, 0.80f)
                            .sprite(Fx.Sprite.STAR).grow();
                }
            }
            case AFRAID -> {
                // Sparks over the head
                Vec3 over = feet.add(0, h + 0.25, 0);
                if (age % 4L == 0) {
                    Fx.mote(over.add((r.nextDouble() - 0.5) * w,
                                    r.nextDouble() * 0.2,
                                    (r.nextDouble() - 0.5) * w),
                                    new Vec3((r.nextDouble() - 0.5) * 0.04, 0.02,
                                            (r.nextDouble() - 0.5) * 0.04),
                                    8 + r.nextInt(5), 0.08f,
                                    r.nextBoolean() ? hot : rgb, 0.85f)
                            .sprite(Fx.Sprite.SPARK).spin(0.5f);
                }
                // Every 11 ticks, a still star at the gathering point.
                if (age % 11L == 0)
                    Fx.mote(over, Vec3.ZERO, 7, 0.22f, hot, 0.7f)
                            .sprite(Fx.Sprite.STAR).spin(0.2f);
            }
            case CORRODING -> {
                // The slow eating: motes from the flesh, a dark haze
                if (age % 2L == 0) {
                    Fx.mote(around(r, feet, w * 0.55, h),
                                    new Vec3((r.nextDouble() - 0.5) * 0.02, 0.01,
                                            (r.nextDouble() - 0.5) * 0.02),
                                    14 + r.nextInt(10), 0.05f + r.nextFloat() * 0.04f,
                                    r.nextInt(3) == 0 ? hot : rgb, 0.90f)
                            .sprite(Fx.Sprite.EMBER).gravity(0.012f).settle();
                }
                if (age % 5L == 0)
                    Fx.smoke(around(r, feet, w * 0.4, h), new Vec3(0, 0.02, 0),
                                    24 + r.nextInt(12), 0.18f, 0x3C0D0B, 0.40f)
                            .rise(0.001f).glow(rgb, 0.4f);
            }
            case SEARING -> {
                // White-hot flames and embers
                for (int i = 0; i < 2; i++) {
                    Vec3 from = around(r, feet, w * 0.55, h * 0.85);
                    Fx.mote(from, new Vec3(0, 0.04 + r.nextDouble() * 0.03, 0),
                                    8 + r.nextInt(6),
                                    0.18f + r.nextFloat() * 0.18f,
                                    Spectrum.Palette.mix(0xFFFFFF, 0xBFD8FF, r.nextFloat()),
                                    0.85f)
                            .sprite(r.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                            .drag(0.90f);
                }
                // Every 3 ticks, a white ember rising 0.06 per tick with a little sideways jitter.
                if (age % 3L == 0)
                    Fx.mote(around(r, feet, w * 0.5, h), new Vec3(0, 0.06, 0)
                                    .add((r.nextDouble() - 0.5) * 0.04, 0,
                                            (r.nextDouble() - 0.5) * 0.04),
                                    16, 0.06f, 0xFFFFFF, 0.9f).sprite(Fx.Sprite.EMBER)
                            .drag(0.94f);
            }
            case CRYSTAL -> {
                // The lattice hums: glints just inside the prism face every
                // few ticks, so the shape keeps shining
                if (age % 7L == 0) {
                    Vec3 dir = randomOnSphere(r);
                    Fx.mote(middle(living).add(dir.x * w * 0.7, dir.y * h * 0.5,
                                    dir.z * w * 0.7), Vec3.ZERO, 12, 0.14f, hot, 0.85f)
                            .sprite(Fx.Sprite.GLINT).grow();
                }
            }
            case VANISHED -> {
                // The local player sees its own mark differently from how others see theirs.
                if (living == mc.player) {
                    // The holder, when not in first person, sees faint wisps
                    if (!isFirstPersonSelf(mc, living) && age % 2L == 0)
                        Fx.mote(around(r, feet, w * 0.6, h), new Vec3(0, 0.01, 0),
                                        14, 0.10f, rgb, 0.35f)
                                .sprite(Fx.Sprite.WISP).spin(0.2f).grow();
                } else {
                    // To others, only motion betrays it
                    if (moving && age % 9L == 0)
                        Fx.mote(around(r, feet, w * 0.5, h), Vec3.ZERO, 10, 0.12f, rgb, 0.12f)
                                .sprite(Fx.Sprite.WISP).grow();
                }
            }
            case RAPTURE -> {
                // Lifted motes off the floor; more while moving
                if (moving ? age % 2L == 0 : age % 9L == 0) {
                    Vec3 from = feet.add((r.nextDouble() - 0.5) * w * 1.4,
                            0.1 + r.nextDouble() * 0.3,
                            (r.nextDouble() - 0.5) * w * 1.4);
                    Fx.mote(from, new Vec3(0, 0.02 + r.nextDouble() * 0.03, 0),
                                    16 + r.nextInt(10), 0.10f + r.nextFloat() * 0.06f,
                                    r.nextBoolean() ? hot : rgb, 0.9f)
                            .sprite(r.nextInt(3) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLINT)
                            .spin(0.15f).grow();
                }
            }
            case ENRAGED -> {
                // Anger: hot motes, plus a flash now and then that follows
                // the body while it lives
                if (age % 3L == 0)
                    Fx.mote(around(r, feet, w * 0.6, h), new Vec3(0, 0.03, 0),
                                    14 + r.nextInt(8), 0.07f,
                                    r.nextBoolean() ? hot : rgb, 0.6f * Math.min(1f, mark.amount() / 6f + 0.4f))
                            .sprite(Fx.Sprite.EMBER).drag(0.95f);
                if (age % 18L == 0) {
                    Vec3 heart = feet.add(0, h * 0.62, 0);
                    // The position supplier tracks the living body, and falls back to the heart
                    // captured at spawn time once the body dies.
                    Fx.flash(() -> living.isAlive() ? living.position().add(0, h * 0.62, 0) : heart,
                            0.9f, 8, rgb, 0.45f);
                }
            }
            case SCORCHED, KINDLED -> {
                // Fire: it burns on everyone, but the holder's own
                // first-person eye gets only a few flames and no tongues or
                // smoke, so the view is not sheeted over. Kindled fire also
                // gives off light.
                if (mark.kind() == LightMarks.Kind.KINDLED)
                    Fx.light(GLRegistries.byHardLight(rgb));
                boolean firstEye = isFirstPersonSelf(mc, living);
                // In one's own first-person view, age % 2 yields 0 or 1: one flame every other
                // tick instead of three per tick.
                int flames = firstEye ? (int) (age % 2L) : 3;
                for (int i = 0; i < flames; i++) {
                    Vec3 from = around(r, feet, w * 0.6, h * 0.85);
                    Fx.mote(from, new Vec3((r.nextDouble() - 0.5) * 0.012, 0.05 + r.nextDouble() * 0.035,
                                    (r.nextDouble() - 0.5) * 0.012),
                                    9 + r.nextInt(7), 0.28f + r.nextFloat() * 0.28f,
                                    r.nextInt(3) == 0 ? hot : rgb, 0.90f)
                            .sprite(r.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                            .drag(0.90f);
                }
                // Tongues and smoke are left out of the own first-person view entirely.
                if (age % 6L == 0 && !firstEye) {
                    Fx.mote(feet.add((r.nextDouble() - 0.5) * w * 0.5, h * 0.8,
                                    (r.nextDouble() - 0.5) * w * 0.5),
                                    new Vec3(0, 0.08, 0), 10 + r.nextInt(5),
                                    0.50f + r.nextFloat() * 0.20f, rgb, 0.8f)
                            .sprite(Fx.Sprite.TONGUE).drag(0.88f);
                }
                if (age % 4L == 0 && !firstEye)
                    Fx.smoke(around(r, feet, w * 0.4, h).add(0, h * 0.3, 0),
                                    new Vec3(0, 0.030, 0), 26 + r.nextInt(12), 0.20f, 0x2E2A28, 0.35f)
                            .rise(0.0015f).grow(2.0f);
                if (age % 5L == 0)
                    Fx.mote(around(r, feet, w * 0.5, h), new Vec3(0, 0.05, 0),
                            14, 0.05f, hot, 0.9f).sprite(Fx.Sprite.EMBER).drag(0.94f);
                // Leaves Fx's dark flag off after the fire spawns.
                Fx.dark(false);
            }
            case CHERISHED -> {
                // Soft stars over the head
                if (age % 16L == 0) {
                    Vec3 over = feet.add((r.nextDouble() - 0.5) * w, h + 0.2,
                            (r.nextDouble() - 0.5) * w);
                    Fx.mote(over, new Vec3(0, 0.015, 0), 24, 0.12f, rgb, 0.75f).grow();
                    Fx.mote(over, new Vec3(0, 0.015, 0), 18, 0.10f, hot, 0.8f)
                            .sprite(Fx.Sprite.STAR).grow();
                }
            }
            case SWORN -> {
                // The pledge circles the body
                Fx.light(GLRegistries.byHardLight(rgb));
                if (age % 4L == 0)
                    Fx.mote(around(r, feet, w * 0.6, h), new Vec3(0, 0.02, 0),
                                    18 + r.nextInt(8), 0.16f, rgb, 0.6f)
                            .sprite(Fx.Sprite.WISP).spin(0.15f).grow();
                if (age % 3L == 0) {
                    // Angle advances 0.35 rad per tick, one circle in about 18 ticks, sampled
                    // every third tick.
                    double a = age * 0.35;
                    Vec3 over = feet.add(Math.cos(a) * w * 0.45, h + 0.25, Math.sin(a) * w * 0.45);
                    Fx.mote(over, Vec3.ZERO, 10, 0.10f, hot, 0.85f)
                            .sprite(Fx.Sprite.STAR).spin(0.2f).grow();
                }
                Fx.dark(false);
            }
            case PAUSED -> {
                // A star drifting up
                if (age % 10L == 0) {
                    Vec3 over = feet.add((r.nextDouble() - 0.5) * w * 0.6, h + 0.1,
                            (r.nextDouble() - 0.5) * w * 0.6);
                    Fx.mote(over, new Vec3(0.01, 0.018, 0), 30, 0.12f, hot, 0.8f)
                            .sprite(Fx.Sprite.STAR).spin(0.1f).grow();
                }
                if (age % 4L == 0)
                    Fx.mote(around(r, feet, w * 0.6, h), Vec3.ZERO, 12, 0.06f, rgb, 0.6f)
                            .sprite(Fx.Sprite.GLINT);
            }
            case EXPOSED -> {
                // Rays from the body's middle
                if (age % 6L == 0)
                    Fx.mote(middle(living), Vec3.ZERO, 10, h * 0.9f, rgb, 0.3f)
                            .sprite(Fx.Sprite.RAY).roll(r.nextFloat() * 6.2831855f)
                            .spin(0.05f).grow();
                if (age % 2L == 0)
                    Fx.mote(around(r, feet, w * 0.6, h), Vec3.ZERO, 8, 0.08f, hot, 0.85f)
                            .sprite(Fx.Sprite.GLINT).spin(0.3f);
            }
            // Kinds without a case spawn nothing.
            default -> { }
        }
    }

    // ─── EVERY FRAME: shields and crystals ───

    /** How many of the visible shields drew this frame. */
    private static int shieldsDrawn;
    /**
     * Crystals the pixel pipeline drew this frame; renderPixels resets it.
     */
    private static int crystalsDrawn;

    /** The marks' make — the smooth pipeline. See the pixel one below. */
    public static void render(Camera camera, float partialTick) {
        // Counters reset first, so they read 0 on frames with no level or with pixel art on.
        // Returning when pixel art is on leaves each frame to just one of the two pipelines.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        smoothShields = 0;
        smoothCrystals = 0;
        if (level == null || PixelArt.on()) return;
        Vec3 cam = camera.getPosition();
        long now = level.getGameTime();
        // The buffer is fetched on the first entity that needs drawing, so endBatch runs only when
        // something was added.
        VertexConsumer buffer = null;

        for (LivingEntity living : LightMarks.markedOnClient(level)) {
            if (living.distanceToSqr(cam) > (VIEW_RANGE * VIEW_RANGE)) continue;
            LightMarks.Marks marks = marks(living);
            if (marks == null || marks.isEmpty()) continue;
            LightMarks.Mark shield = marks.get(LightMarks.Kind.SHIELD);
            LightMarks.Mark crystal = marks.get(LightMarks.Kind.CRYSTAL);
            // One's own first-person view skips the shield but still draws the crystal.
            boolean drawShield = shield != null && now < shield.until()
                    && !isFirstPersonSelf(mc, living);
            boolean drawCrystal = crystal != null && now < crystal.until();
            if (!drawShield && !drawCrystal) continue;

            if (buffer == null)
                buffer = BUFFERS.getBuffer(GLRenderTypes.HARDLIGHT);
            // Interpolated feet relative to the camera; the shield and crystal code place all
            // vertices from this point.
            Vec3 at = living.getPosition(partialTick).subtract(cam);
            if (drawShield && shield(
                    smoothPanels(buffer), living, shield, at, now, partialTick))
                smoothShields++;
            if (drawCrystal && crystal(
                    smoothPrisms(buffer), living, crystal, at, now, partialTick))
                smoothCrystals++;
        }
        // Flushes only the HARDLIGHT batch that this method opened.
        if (buffer != null)
            BUFFERS.endBatch(GLRenderTypes.HARDLIGHT);
    }

    /** The marks' make — the pixel pipeline. */
    public static void renderPixels(VertexConsumer consumer, Camera camera, float partialTick) {
        // Pixel counterpart: counters reset, then it returns unless pixel art is on. No batch is
        // ended here, because the caller owns the consumer.
        shieldsDrawn = 0;
        crystalsDrawn = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !PixelArt.on()) return;
        Vec3 cam = camera.getPosition();
        long now = level.getGameTime();
        // One Panels and one Prisms writer are made per frame and shared by every entity below.
        PixelMarks.Panels panels = PixelMarks.shield(consumer);
        PixelMarks.Prisms prisms = PixelMarks.crystal(consumer);

        for (LivingEntity living : LightMarks.markedOnClient(level)) {
            if (living.distanceToSqr(cam) > (VIEW_RANGE * VIEW_RANGE)) continue;
            LightMarks.Marks marks = marks(living);
            if (marks == null || marks.isEmpty()) continue;
            LightMarks.Mark shield = marks.get(LightMarks.Kind.SHIELD);
            LightMarks.Mark crystal = marks.get(LightMarks.Kind.CRYSTAL);
            Vec3 feet = living.getPosition(partialTick).subtract(cam);
            if (shield != null && now < shield.until() && !isFirstPersonSelf(mc, living)
                    && shield(panels, living, shield, feet, now, partialTick))
                shieldsDrawn++;
            if (crystal != null && now < crystal.until()
                    && crystal(prisms, living, crystal, feet, now, partialTick))
                crystalsDrawn++;
        }
    }

    /** The spherical panels go down as vertices, flare and all. */
    private static PixelMarks.Panels smoothPanels(VertexConsumer consumer) {
        // Colour leans toward white by 0.25 * flare, alpha is clamped to 1 then scaled (0.5 gives
        // 128), and seed goes unused. Corners go out bl, br, tr, tl against UV (0,0), (1,0),
        // (1,1), (0,1).
        return (bl, br, tr, tl, mark, flare, alpha, seed) -> {
            int rgb = Spectrum.Palette.mix(mark, 0xFFFFFF, 0.25f * flare);
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            int a = Math.round(Math.min(1f, alpha) * 255f);
            Vec3[] corners = {bl, br, tr, tl};
            for (int k = 0; k < 4; k++)
                consumer.addVertex((float) corners[k].x, (float) corners[k].y,
                                (float) corners[k].z)
                        .setUv(UV[k][0], UV[k][1])
                        .setColor(r, g, b, a);
        };
    }

    /** The crystal prisms through the solid-prism vertices. */
    private static PixelMarks.Prisms smoothPrisms(VertexConsumer consumer) {
        // Adapts the Prisms interface to the vertex-writing prism method below.
        return (base, radius, height, tip, lean, toward, spin, rgb, a) ->
                prism(consumer, base, radius, height, tip, lean, toward, spin, rgb, a);
    }

    /** Radius of the shield sphere around the body. */
    private static float shieldRadius(LivingEntity living) {
        // A 0.6 by 1.8 player gets 1.8 * 0.62 + 0.10 = 1.216.
        return Math.max(living.getBbWidth(), living.getBbHeight()) * 0.62f + 0.10f;
    }

    /**
     * The spherical shield: a cube-sphere of flat panels, slowly spun, fading
     * with its duration, flaring when struck and guttering when nearly spent.
     * A shield raised from a player's fist unfolds outward from it in a wave.
     */
    private static boolean shield(PixelMarks.Panels panels, LivingEntity living,
                                LightMarks.Mark mark, Vec3 feet, long now,
                                float partialTick) {
        // Age and time left include partialTick, so frames between ticks ease smoothly.
        float age = now - mark.start() + partialTick;
        float left = mark.until() - now - partialTick;
        // Opacity stays at 1 until the last 20 ticks, then eases to 0.
        float fading = Ease.smoothstep(0f, 20f, left);
        // Strength runs from 0.45 to 1 and is full at amount 8 or more; amount 4 gives 0.725.
        float strength = 0.45f + 0.55f
                * Math.min(1f, mark.amount() / 8f);
        // Flare is 1 on the strike tick and eases to 0 over the next 8 ticks.
        float flare = STRUCK.containsKey(living.getId())
                ? 1f - Ease.smoothstep(0f, 8f,
                now - STRUCK.get(living.getId()) + partialTick) : 0f;
        // A near-broken shield gutters with an irregular flicker
        float flicker = mark.amount() < 2.5f
                ? 0.7f + 0.3f * Mth.sin(age * 2.7f) * Mth.sin(age * 1.3f) : 1f;
        // A full shield with no flare gives 0.26. Right after a strike it is 0.26 + 0.55 = 0.81.
        float alpha = (0.26f * strength + 0.55f * flare) * fading * flicker;
        // A shield this faint is skipped and not counted as drawn.
        if (alpha <= 0.004f) return false;

        Vec3 centre = feet.add(0, living.getBbHeight() * 0.5, 0);
        Unfolding unfolding = unfolding(living, mark, centre, partialTick);
        // Spins at 0.010 rad per tick, one full turn in about 628 ticks.
        float turn = age * 0.010f;
        float cos = Mth.cos(turn), sin = Mth.sin(turn);
        // A struck shield swells by up to 4%.
        float radius = shieldRadius(living) * (1f + 0.04f * flare);
        // Shared scratch corners, overwritten for each panel; panel() consumes them before the
        // next cell writes.
        Vector3f[] corners = CORNERS;
        // Six faces of 3 by 3 cells make 54 panels.
        for (int face = 0; face < 6; face++) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // Grid corners (i,j), (i+1,j), (i+1,j+1), (i,j+1) match the bl, br, tr, tl
                    // order the panel writers expect.
                    shieldPoint(face, i, j, cos, sin, corners[0]);
                    shieldPoint(face, i + 1, j, cos, sin, corners[1]);
                    shieldPoint(face, i + 1, j + 1, cos, sin, corners[2]);
                    shieldPoint(face, i, j + 1, cos, sin, corners[3]);

                    // A shield from the fist grows each panel in its turn in
                    // the wave; otherwise the whole sphere forms at once
                    float formed;
                    if (unfolding.fromFist()) {
                        float delay = unfoldDelay(corners, unfolding.x(),
                                unfolding.y(), unfolding.z());
                        // Each panel waits its wave delay, then grows over 3 ticks.
                        formed = Ease.smoothstep(delay, delay + PANEL_GROW_TICKS, age);
                    } else {
                        formed = Ease.smoothstep(0f, SHIELD_FORM_TICKS, age);
                    }
                    // Panels whose alpha rounds below half of one 255 step are skipped.
                    float shown = Math.min(1f, alpha * formed);
                    if (shown * 255f < 0.5f) continue;
                    // Radius grows from 85% to 100% as the panel forms. Only fist shields pass
                    // formed as the slide-out factor. The seed is the cell index over 54, from 0
                    // to 53/54.
                    panel(panels, centre, corners, radius * (0.85f + 0.15f * formed),
                            mark.rgb(), flare, shown,
                            unfolding.fromFist() ? formed : 1f,
                            (face * 3 * 3 + i * 3 + j) / 54f);
                }
            }
        }
        return true;
    }

    /** The wave's clock for one panel: its angle from the fist, as ticks. */
    static float unfoldDelay(Vector3f[] corners, float x, float y, float z) {
        // The corner sum is not divided by four, because only its direction matters. Its cosine
        // with the fist direction maps to ticks: facing the fist gives 0, side-on gives 4,
        // opposite gives 8. A zero sum gives 0.
        float mx = 0, my = 0, mz = 0;
        for (Vector3f c : corners) { mx += c.x; my += c.y; mz += c.z; }
        float length = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        if (length < 1e-5f) return 0f;
        float cos = Mth.clamp((mx * x + my * y + mz * z) / length, -1f, 1f);
        return UNFOLD_TICKS * (float) Math.acos(cos) / (float) Math.PI;
    }

    /**
     * The unit cube-sphere point for one grid corner, turned about the
     * vertical. Each of the six shield faces is a 3x3 panel grid.
     */
    static Vector3f cubeSpherePoint(int face, int i, int j, float turn) {
        // Grid index 0 to 3 maps onto -1, -1/3, 1/3, 1 across the cube face.
        float u = (i / 3.0f) * 2.0f - 1.0f;
        float v = (j / 3.0f) * 2.0f - 1.0f;
        // Faces 0 to 5 are +X, -X, +Y, -Y, +Z, -Z; any other face number falls to -Z.
        Vector3f p = switch (face) {
            case 0 -> new Vector3f(1.0f, v, -u);
            case 1 -> new Vector3f(-1.0f, v, u);
            case 2 -> new Vector3f(u, 1.0f, -v);
            case 3 -> new Vector3f(u, -1.0f, v);
            case 4 -> new Vector3f(u, v, 1.0f);
            default -> new Vector3f(-u, v, -1.0f);
        };
        // Normalizing pushes the cube point onto the unit sphere; the corner (1,1,1) becomes about
        // 0.577 on each axis.
        p.normalize();
        float cos = Mth.cos(turn), sin = Mth.sin(turn);
        // Rotates about the vertical axis by turn.
        return new Vector3f(p.x * cos - p.z * sin, p.y, p.x * sin + p.z * cos);
    }

    private static int pointIndex(int face, int i, int j) {
        // Four by four points per face, three floats each. Face 1 at (0,0) starts at 48, and face
        // 5 at (3,3) starts at 285, the last triple of 288 floats.
        return ((face * 4 + i) * 4 + j) * 3;
    }

    /**
     * The cube-sphere's grid points, 4x4 per face, computed once. Each face is
     * drawn as one flat panel per 3x3 cell between these points.
     */
    private static final float[] SHIELD_POINTS = new float[6 * 4 * 4 * 3];

    /** The four corners of the shield panel being drawn. */
    private static final Vector3f[] CORNERS = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};

    /**
     * Reads a stored unrotated point and applies the same vertical rotation as cubeSpherePoint,
     * writing into out. The cos and sin are computed once per shield, not per point.
     */
    static Vector3f shieldPoint(int face, int i, int j, float cos, float sin, Vector3f out) {
        int k = pointIndex(face, i, j);
        float x = SHIELD_POINTS[k], y = SHIELD_POINTS[k + 1], z = SHIELD_POINTS[k + 2];
        return out.set(x * cos - z * sin, y, x * sin + z * cos);
    }

    private static void panel(PixelMarks.Panels panels, Vec3 centre, Vector3f[] corners,
                            float radius, int rgb, float flare, float alpha,
                            float grown, float seed) {
        // Growing panels slide out from the centroid
        float mx = 0, my = 0, mz = 0;
        // A growing panel pulls its corners toward their mean: grown 0.5 puts each corner halfway.
        // At grown 1 the mean is never computed.
        if (grown < 1f)
            for (Vector3f c : corners) { mx += c.x * 0.25f; my += c.y * 0.25f; mz += c.z * 0.25f; }
        Vec3[] at = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            Vector3f c = corners[k];
            float x = grown < 1f ? mx + (c.x - mx) * grown : c.x;
            float y = grown < 1f ? my + (c.y - my) * grown : c.y;
            float z = grown < 1f ? mz + (c.z - mz) * grown : c.z;
            // Scales the unit-sphere point by radius about the camera-relative centre.
            at[k] = new Vec3(centre.x + x * radius, centre.y + y * radius,
                    centre.z + z * radius);
        }
        panels.panel(at[0], at[1], at[2], at[3], rgb, flare, alpha, seed);
    }

    /** How many shields and crystals the smooth pipeline drew this frame. */
    private static int smoothShields;
    /**
     * Crystals the smooth pipeline drew this frame.
     */
    private static int smoothCrystals;

    /** A shield's unfold, remembered against the mark's own start tick. */
    private record Unfolding(long start, float x, float y, float z, boolean fromFist) { }
    /**
     * Unfold decisions per entity id, each tied to one shield through its start tick.
     */
    private static final Int2ObjectMap<Unfolding> UNFOLDING =
            new Int2ObjectOpenHashMap<>();

    private static Unfolding unfolding(LivingEntity living, LightMarks.Mark mark,
                                       Vec3 centre, float partialTick) {
        Unfolding known = UNFOLDING.get(living.getId());
        // A cached decision is reused for as long as the same shield lasts.
        if (known != null && known.start() == mark.start()) return known;
        // A new shield: a freshly raised player's shield unfolds from the
        // ring anchor's side, decided once
        Unfolding unfolding = new Unfolding(mark.start(), 0f, 0f, 0f, false);
        float age = living.level().getGameTime() - mark.start() + partialTick;
        // Only players, and only within the first 11 ticks of a shield, unfold from the anchor. A
        // shield first seen later forms all at once, and that choice is cached too.
        if (living instanceof Player player && age < UNFOLD_TICKS + PANEL_GROW_TICKS) {
            Vec3 way = RingAnchors.position(player, partialTick)
                    .subtract(living.getPosition(partialTick)
                            .add(0, living.getBbHeight() * 0.5, 0));
            // When the anchor sits at the body's centre, no direction exists and the shield forms
            // normally.
            if (way.lengthSqr() > 1e-6) {
                Vec3 unit = way.normalize();
                unfolding = new Unfolding(mark.start(),
                        (float) unit.x, (float) unit.y, (float) unit.z, true);
            }
        }
        UNFOLDING.put(living.getId(), unfolding);
        return unfolding;
    }

    /** Scratch rings for a prism: bottom, top and cap, six points each. */
    private static final Vector3f[][] PRISM = new Vector3f[3][6];

    /** The four corners handed to {@link #quadAt} — a field so no per-face
     *  array ever lands on the heap. */
    private static final Vector3f[] PRISM_CORNERS = new Vector3f[4];

    static {
        // The static block comes after SHIELD_POINTS and PRISM, so both are allocated before it
        // fills them. It stores 6 × 16 unrotated sphere points and one vector per prism scratch
        // slot.
        for (int face = 0; face < 6; face++)
            for (int i = 0; i <= 3; i++)
                for (int j = 0; j <= 3; j++) {
                    Vector3f p = cubeSpherePoint(face, i, j, 0f);
                    int k = pointIndex(face, i, j);
                    SHIELD_POINTS[k] = p.x;
                    SHIELD_POINTS[k + 1] = p.y;
                    SHIELD_POINTS[k + 2] = p.z;
                }
        for (Vector3f[] ring : PRISM)
            for (int k = 0; k < ring.length; k++) ring[k] = new Vector3f();
    }

    /**
     * The crystal: a light prism over the hitbox that grows in and fades out
     * at expiry, with five smaller leaning shards around it.
     */
    private static boolean crystal(PixelMarks.Prisms prisms, LivingEntity living,
                                 LightMarks.Mark mark, Vec3 feet, long now,
                                 float partialTick) {
        // The crystal eases in over 7 ticks with an out-cubic curve and fades over its last 4
        // ticks.
        float age = now - mark.start() + partialTick;
        float left = mark.until() - now - partialTick;
        float grown = Ease.outCubic(Ease.smoothstep(0f, 7f, age));
        float fading = Ease.smoothstep(0f, 4f, left);
        // A crystal this small or this faint is skipped and not counted as drawn.
        if (grown <= 0.01f || fading <= 0.01f) return false;

        float w = living.getBbWidth(), h = living.getBbHeight();
        // Radius is at least 0.55, so a 0.6 wide player gets 0.63. Height for 1.8 is 1.8 * 1.08 +
        // 0.15 = 2.094.
        float radius = Math.max(0.55f, w * 1.05f);
        float height = h * 1.08f + 0.15f;
        int rgb = mark.rgb();
        // Shimmer swings between 0.80 and 1.00, so alpha tops out at round(0.62 * 255) = 158.
        float shimmer = 0.90f + 0.10f * Mth.sin(age * 0.25f);
        int a = Math.round(0.62f * shimmer * fading * 255f);
        int colour = rgb;
        // The id modulo 360, as degrees turned to radians, gives each entity a fixed crystal
        // orientation.
        float spin = (living.getId() % 360) * 0.017453292f;

        // The body
        prisms.prism(feet.add(0, -0.10, 0), radius * (0.6f + 0.4f * grown),
                height * grown, radius * 0.9f * grown,
                0f, 0f, spin, colour, a);
        // Shards circling it, leaning outward
        for (int i = 0; i < 5; i++) {
            // Five shards 72° apart, offset by 0.4 rad from the body's spin.
            float around = spin + i * (float) Math.TAU / 5f + 0.4f;
            // (id * 7 + i * 3) % 4 picks one of four sizes from 0.42 to 0.54; id 1 and shard 0
            // give 7 % 4 = 3, so 0.54.
            float size = 0.42f + 0.12f * ((living.getId() * 7 + i * 3) % 4) / 3f;
            Vec3 base = feet.add(Mth.cos(around) * radius * 0.85, -0.05,
                    Mth.sin(around) * radius * 0.85);
            // Each shard leans 0.45 rad toward its own angle around the body, which is outward.
            prisms.prism(base, radius * size * 0.55f * grown,
                    height * size * 0.7f * grown, radius * size * 0.5f * grown,
                    0.45f, around, spin + i, colour, a);
        }
        return true;
    }

    /** A hexagonal prism with a pinched cap, leaning by {@code lean}. */
    private static void prism(VertexConsumer consumer, Vec3 base, float radius,
                              float height, float tip, float lean, float toward,
                              float spin, int rgb, int a) {
        // Degenerate prisms write no vertices.
        if (radius <= 0.01f || height <= 0.01f) return;
        Vector3f[] bottom = PRISM[0], top = PRISM[1], cap = PRISM[2];
        // Six points per ring; the cap ring shrinks to 18% of the radius and sits tip above the
        // top.
        for (int k = 0; k < 6; k++) {
            float angle = spin + k * (float) Math.TAU / 6f;
            float x = Mth.cos(angle), z = Mth.sin(angle);
            bottom[k].set(x * radius, 0f, z * radius);
            top[k].set(x * radius, height, z * radius);
            // the cap pinches above the body
            cap[k].set(x * radius * 0.18f, height + tip, z * radius * 0.18f);
        }
        if (lean != 0f) {
            // Tilt every point by `lean` toward the direction `toward`
            float s = Mth.sin(lean), c = Mth.cos(lean);
            float dx = Mth.cos(toward), dz = Mth.sin(toward);
            for (Vector3f[] ring : PRISM)
                for (Vector3f p : ring) {
                    // The point turns in the vertical plane through the lean direction while its
                    // perpendicular part stays put. An axis point at height h moves out by h *
                    // sin(0.45), about 0.435h, and drops to about 0.9h.
                    float out = (p.x * dx + p.z * dz);   // leaning direction
                    float leaned = out * c + p.y * s;
                    float y = -out * s + p.y * c;
                    p.set(p.x + (leaned - out) * dx, y, p.z + (leaned - out) * dz);
                }
        }
        Vector3f[] corners = PRISM_CORNERS;
        // Twelve quads: six walls and six cap slopes, with no bottom face. The corner array is
        // refilled and consumed by quadAt before each next use.
        for (int k = 0; k < 6; k++) {
            int n = (k + 1) % 6;
            corners[0] = bottom[k]; corners[1] = bottom[n];
            corners[2] = top[n]; corners[3] = top[k];
            quadAt(consumer, base, corners, rgb, a);
            corners[0] = top[k]; corners[1] = top[n];
            corners[2] = cap[n]; corners[3] = cap[k];
            quadAt(consumer, base, corners, rgb, a);
        }
    }

    private static void quadAt(VertexConsumer consumer, Vec3 base,
                             Vector3f[] corners, int rgb, int a) {
        // Unpacks the 0xRRGGBB colour; every vertex gets the same colour and alpha.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        float[][] uv = UV;
        for (int k = 0; k < 4; k++) {
            Vector3f c = corners[k];
            consumer.addVertex((float) (base.x + c.x), (float) (base.y + c.y),
                            (float) (base.z + c.z))
                    .setUv(uv[k][0], uv[k][1])
                    .setColor(r, g, b, a);
        }
    }

    /**
     * Per-corner UVs in bl, br, tr, tl order, shared by both vertex writers.
     */
    private static final float[][] UV = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    private static boolean isFirstPersonSelf(Minecraft mc, Entity entity) {
        // Compares against the camera entity rather than the player, so a first-person view
        // through another entity also counts.
        return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    private static Vec3 middle(LivingEntity living) {
        return living.position().add(0, living.getBbHeight() * 0.5, 0);
    }

    private static Vec3 around(RandomSource r, Vec3 feet, double width, double height) {
        // A random point on a horizontal circle of radius width about the feet, at a random height
        // from 0 up to height.
        double a = r.nextDouble() * (float) (Math.PI * 2.0);
        return feet.add(Math.cos(a) * width, r.nextDouble() * height, Math.sin(a) * width);
    }

    private static Vec3 randomOnSphere(RandomSource r) {
        // A height uniform in [-1, 1) with a uniform angle gives directions evenly spread over the
        // unit sphere.
        double z = r.nextDouble() * 2.0 - 1.0;
        double a = r.nextDouble() * (float) (Math.PI * 2.0);
        double s = Math.sqrt(1.0 - z * z);
        return new Vec3(Math.cos(a) * s, z, Math.sin(a) * s);
    }

    /** How many visible shields drew panels / crystals drew prisms this frame. */
    public static int shieldsDrawn() {
        return shieldsDrawn;
    }

    /**
     * Pixel-pipeline crystal count for this frame.
     */
    public static int crystalsDrawn() {
        return crystalsDrawn;
    }

    /**
     * Smooth-pipeline counts; render resets them every frame before it checks the level or the
     * pipeline.
     */
    public static int smoothShields() {
        return smoothShields;
    }

    public static int smoothCrystals() {
        return smoothCrystals;
    }

    public static void clear() {
        // Empties the shield amount, start and strike maps, then has LightMarks drop its
        // client-side marks.
        SHIELD_AMOUNTS.clear();
        SHIELD_STARTS.clear();
        STRUCK.clear();
        LightMarks.forgetClientMarks();
    }
}
