package io.github.priteto.createlanterns.client.grip;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.anim.GripStance;
import io.github.priteto.createlanterns.client.anim.RideStance;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.GLShaders;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side presentation of grip beams: the ribbon strung from a bearer's ring to what they
 * hold, the glow and sheen on held things, the lashes left on release or slip, and the hold,
 * strain and charge sounds.
 */
public final class GripVisuals {

    /**
     * This is a separate immediate buffer source. endBatch here flushes only the beams and glows
     * drawn through it.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(16384));

    /** Ticks for the beam to reel out to the body once taken up. */
    private static final float REACH_TICKS = 4.0F;

    /** Ticks for the beam to fade away after letting go. */
    private static final float FADE_TICKS = 6.0F;

    /** Ticks for a ridden grip's thread to reel out. */
    private static final float THREAD_TICKS = 3.0F;

    /** Ticks for a thrust grip's beam to reel out. */
    private static final float THRUST_TICKS = 3.0F;

    /**
     * What the beam is currently rendering, accumulated from the server's held grips and let go
     * over a few ticks when they leave the list.
     */
    private static final class Beam {

        final int bearer;
        final java.util.UUID body;
        /** The held entity's id, or -1 for a sub-level grip. */
        final int entity;
        /** Last reported anchor, in body-local blocks (never read for an entity grip). */
        Vec3 anchor;

        /** 0 while it springs out from the carrier to the body, 1 once taken up. */
        float extend;
        float prevExtend;

        /** 1 while the beam is needed, down to 0 once it has faded away. */
        float fade = 1.0F;
        float prevFade = 1.0F;

        /** How far the grip is nearing its limit: 0 relaxed, 1 at the threshold. */
        float strain;
        float prevStrain;

        /** How much the grip is slipping. */
        float slip;
        float prevSlip;

        /** Whether the bearer is still holding it: false once the body has left their grip list. */
        boolean live;

        /** Whether this is a ridden grip's thin thread. */
        boolean thin;
        /** Ticks left before the beam starts reeling out. */
        int delay;
        /**
         * Ticks taken to reel out. The step per tick is 1 / reachTicks, so 4 ticks gives 0.25 per
         * tick.
         */
        float reachTicks = REACH_TICKS;

        /** Whether the beam was live last tick. */
        boolean wasLive;

        /** Where the body was last seen, to fade out from wherever it stood. */
        @Nullable
        Vec3 lastEnd;

        /** The bow's control point, springing toward its rest. */
        final BeamBow bow = new BeamBow();
        /** When the bow last moved, so it steps by the time since. */
        double drawnAt = Double.NaN;

        /** Whether the bearer is winding the line up. */
        boolean winding;

        /** Ticks the wind has built for. */
        int wound;
        int prevWound;

        /** The bearer's band, which colours the beam. */
        Spectrum band = GLRegistries.GREEN.get();

        Beam(int bearer, java.util.UUID body, int entity, Vec3 anchor) {
            this.bearer = bearer;
            this.body = body;
            this.entity = entity;
            this.anchor = anchor;
        }

        /** Whether this is still the same grip, held on the same thing. */
        boolean holds(GripsPayload.Entry entry) {
            // An entity grip matches by entity id alone. A sub-level grip also needs this beam to
            // have no entity (-1), so an entity beam never matches a body entry with the same
            // body.
            return entry.isEntity() ? entity == entry.entity() : entity < 0 && body.equals(entry.body());
        }
    }

    /** How fast a body's glow eases in, and how fast it drops once released. */
    private static final float GLOW_RISE_STEP = 0.18F;
    private static final float GLOW_FALL_STEP = 0.10F;
    /** How strongly a body glows while it is gripped but not held. */
    private static final float PINNED_GLOW = 0.7F;

    /** The glow carrying a body from a fully lit body to none, and back, so it never pops. */
    private static final class Glow {
        float now;
        float before;
        float target;
        int bearer;
        Spectrum band = GLRegistries.GREEN.get();
        /** Whether a grip still touches the body, so this glow is kept for it. */
        boolean wanted;
    }

    /**
     * One beam per bearer, keyed by the bearer's entity id.
     */
    private static final Int2ObjectMap<Beam> BEAMS = new Int2ObjectOpenHashMap<>();
    /** Beams whose grip has ended, playing out their fade where they stood. */
    private static final List<Beam> RETIRED_BEAMS = new ArrayList<>();

    /** How hard a fresh beam's bow is flung toward the held point. */
    private static final double WHIP_STRENGTH = 1.5;

    /** Glow per gripped sub-level, keyed by body. */
    private static final Map<java.util.UUID, Glow> GLOWS = new HashMap<>();
    /** The same for entity grips, keyed by entity id. */
    private static final Int2ObjectMap<Glow> ENTITY_GLOWS = new Int2ObjectOpenHashMap<>();

    /** Hold hum per gripped sub-level. */
    private static final Map<UUID, HoldSound> HOLD_SOUNDS = new HashMap<>();

    /** Hold hum per gripped entity. */
    private static final Int2ObjectMap<HoldSound> ENTITY_HOLD_SOUNDS = new Int2ObjectOpenHashMap<>();

    /** The strain groan, per bearer. */
    private static final Int2ObjectMap<StrainSound> STRAIN_SOUNDS = new Int2ObjectOpenHashMap<>();

    /** The strain range over which the groan swells in. */
    public static final float STRAIN_MIN_VISIBLE = 0.25F;
    /**
     * Strain at which the groan reaches full swell.
     */
    public static final float STRAIN_FULL = 0.9F;

    /** The charge tone, per bearer -- rising as the wind builds. */
    private static final Int2ObjectMap<ChargeSound> CHARGE_SOUNDS = new Int2ObjectOpenHashMap<>();

    /** The share of its sag a fully drawn beam keeps. */
    private static final double BOWSTRING_SAG = 0.30;

    /** How much the hot colour washes to white as the charge builds. */
    private static final float CHARGE_WHITE_MIX = 0.20F;

    /** How far the charge note's pitch climbs as the wind builds. */
    private static final float CHARGE_PITCH_FROM = 0.8F;
    private static final float CHARGE_PITCH_TO = 1.4F;

    /** A spent end lashing the air: bearer, where it lay, which way it flew, when it happened. */
    private record Lash(int bearer, Vec3 to, Vec3 whip, boolean snap, double start, Spectrum band) {}

    /**
     * Lashes are never merged, so one bearer can leave several at once.
     */
    private static final List<Lash> LASHES = new ArrayList<>();
    private static final float LASH_TICKS = 6.0F;

    // Debug counters: how the last frame's lines were drawn.

    private static int strainedDrawn;
    private static int lashesDrawn;
    private static int beamsDrawn;
    private static int bowedDrawn;
    private static int retractingDrawn;

    /** The whole tether, strung as one mesh. */
    private static final BeamGeometry GEOMETRY = new BeamGeometry();

    /** Reusable per-frame list of beam ends. */
    private static final List<End> ENDS = new ArrayList<>();

    /** How often a ridden grip pulses along its thread. */
    private static final int THREAD_PULSE_TICKS = 8;

    /** Size of the flash when a beam clamps on, growing with the held thing's size. */
    private static final float CLAMP_FLASH = 0.35F;
    private static final float CLAMP_FLASH_PER_SIZE = 0.15F;
    private static final float MAX_CLAMP_FLASH = 1.2F;

    /** A lock's sparks: how many, how long they live, and how far out they start. */
    private static final int LOCK_SPARKS = 6;
    private static final int LOCK_TICKS = 5;
    private static final double LOCK_REACH = 0.9;

    private GripVisuals() {}

    public static void tick(ClientLevel level) {
        List<GripsPayload.Entry> entries = ClientGrips.all();
        net.minecraft.client.player.LocalPlayer me = net.minecraft.client.Minecraft.getInstance().player;

        // Mark every beam dead and every glow unwanted, then flip back only what the list still
        // holds.
        for (Beam beam : BEAMS.values()) beam.live = false;
        for (Glow glow : GLOWS.values()) glow.wanted = false;
        for (Glow glow : ENTITY_GLOWS.values()) glow.wanted = false;

        for (GripsPayload.Entry entry : entries) {
            Glow glow = entry.isEntity()
                    ? ENTITY_GLOWS.computeIfAbsent(entry.entity(), id -> new Glow())
                    : GLOWS.computeIfAbsent(entry.body(), id -> new Glow());
            glow.wanted = true;
            glow.target = entry.held() ? 1.0F : PINNED_GLOW;
            glow.bearer = entry.bearer();
            glow.band = entry.band();
            // A pinned, not held, entry only glows, at PINNED_GLOW. It keeps or creates no beam,
            // so an existing beam for that bearer stays marked dead and fades.
            if (!entry.held()) continue;

            Beam beam = BEAMS.get(entry.bearer());
            // A bearer's beam now holding something else retires and fades where it stood.
            if (beam == null || !beam.holds(entry)) {
                if (beam != null) {
                    beam.live = false;
                    RETIRED_BEAMS.add(beam);
                }
                beam = new Beam(entry.bearer(), entry.body(), entry.entity(), entry.anchor());
                BEAMS.put(entry.bearer(), beam);

                // Hold the beam back until the bearer's stance reaches the palm-down or thrust pose.
                if (level.getEntity(entry.bearer()) instanceof Player bearer) {
                    if (entry.ridden()) {
                        beam.delay = RideStance.ticksUntilPalmDown(bearer);
                        beam.reachTicks = THREAD_TICKS;
                    } else {
                        int delay = GripStance.ticksUntilThrust(bearer);
                        if (delay >= 0) {
                            beam.delay = delay;
                            beam.reachTicks = THRUST_TICKS;
                        }
                    }
                }
            }
            // Only a beam that had stopped being live and had begun to fade takes this branch. A
            // fresh beam also has wasLive false, but its fade is 1, so it springs out from zero.
            // The reach is scaled down by how far the fade had run, so a quick re-catch resumes
            // near where the beam stood instead of restarting from the ring.
            if (!beam.wasLive && beam.fade < 1.0F) {
                // Re-caught mid-fade: extend back out from wherever it had run to.
                beam.extend = beam.prevExtend = beam.extend * (1.0F - Ease.inCubic(1.0F - beam.fade));
            }
            beam.live = true;
            beam.band = entry.band();
            beam.thin = entry.ridden();
            beam.anchor = entry.anchor();
            // Winding comes from the server's flag. For the local player's own in-hand grip it
            // also comes from the local control, so the wind builds without waiting for the
            // server.
            beam.winding = entry.winding()
                    || (entry.inHand() && me != null && me.getId() == entry.bearer()
                            && GripControls.winding());

            // One hum per held thing, started on the first grip seen.
            if (entry.isEntity()
                    ? !ENTITY_HOLD_SOUNDS.containsKey(entry.entity())
                    : !HOLD_SOUNDS.containsKey(entry.body())) {
                HoldSound hum = new HoldSound(entry.body(), entry.entity());
                // The hum is not stored when it has nowhere to play, so the next tick tries again
                // for the same entry.
                if (hum.where() == null) continue; // Body not loaded yet -- a hum with nowhere to be.
                if (entry.isEntity()) ENTITY_HOLD_SOUNDS.put(entry.entity(), hum);
                else HOLD_SOUNDS.put(entry.body(), hum);
                net.minecraft.client.Minecraft.getInstance().getSoundManager().play(hum);
            }
        }

        java.util.Iterator<Beam> it = BEAMS.values().iterator();
        while (it.hasNext()) {
            Beam beam = it.next();
            beam.prevExtend = beam.extend;
            beam.prevFade = beam.fade;
            beam.prevStrain = beam.strain;
            beam.prevSlip = beam.slip;
            beam.prevWound = beam.wound;
            // Counts consecutive ticks of a live, winding beam, and resets to 0 on any tick that
            // is not.
            beam.wound = beam.live && beam.winding ? beam.wound + 1 : 0;
            if (beam.live) {
                if (beam.delay > 0) beam.delay--;
                else beam.extend = Math.min(1.0F, beam.extend + 1.0F / beam.reachTicks);
                // One sixth per tick, so reeling in or fading out takes the same six ticks as
                // FADE_TICKS.
                beam.fade = Math.min(1.0F, beam.fade + 0.16666667F);
            } else {
                beam.fade = Math.max(0.0F, beam.fade - 0.16666667F);
                // A beam leaves the map only once both fade and prevFade are 0. The last rendered
                // frame can then interpolate all the way down to nothing, rather than vanishing at
                // a partial fade.
                if (beam.fade <= 0.0F && beam.prevFade <= 0.0F) it.remove();
            }
        }
        // Retired beams ease off their strain and fade where they stood.
        java.util.Iterator<Beam> ret = RETIRED_BEAMS.iterator();
        while (ret.hasNext()) {
            Beam beam = ret.next();
            beam.prevExtend = beam.extend;
            beam.prevFade = beam.fade;
            beam.prevStrain = beam.strain;
            beam.prevSlip = beam.slip;
            beam.prevWound = beam.wound;
            beam.wound = 0;
            // Strain and slip decay by 45% per tick. From 1.0 they reach about 0.17 after three
            // ticks, so a retired beam relaxes as it fades.
            beam.strain *= 0.55F;
            beam.slip *= 0.55F;
            beam.fade = Math.max(0.0F, beam.fade - 0.16666667F);
            if (beam.fade <= 0.0F && beam.prevFade <= 0.0F) ret.remove();
        }
        // Ease strain and slip toward the server's readings.
        ClientSubLevelContainer beams = SubLevelContainer.getContainer(level);
        for (var entry : BEAMS.int2ObjectEntrySet()) {
            Beam beam = entry.getValue();
            // Each tick closes 45% of the gap to the server's reading. From 0 toward 1 this gives
            // 0.45, then 0.70, then 0.83. This runs only for beams still in BEAMS.
            beam.strain += (ClientGrips.strain(entry.getIntKey()) - beam.strain) * 0.45F;
            beam.slip += (ClientGrips.slip(entry.getIntKey()) - beam.slip) * 0.45F;
            if (beam.live) {
                // lastEnd is refreshed only while live, so a dead beam keeps the spot where its
                // body was last found.
                Vec3 at = end(level, beams, beam, 1.0F);
                if (at != null) beam.lastEnd = at;
            }
            // Recorded after this tick's reads, so the next tick's re-catch test sees whether the
            // beam was live this tick.
            beam.wasLive = beam.live;
            Player bearerNow = level.getEntity(entry.getIntKey()) instanceof Player p ? p : null;
            // prevExtend was copied earlier this tick. The flash therefore fires exactly once, on
            // the tick the reach first reaches 1, and never for threads.
            if (beam.live && !beam.thin && beam.prevExtend < 1.0F && beam.extend >= 1.0F && bearerNow != null) {
                playClampFlash(level, bearerNow, beam);
            }
            // Embers fly off a heavily strained beam.
            if (beam.live && beam.strain > 0.5F && bearerNow != null) spawnEmbers(level, beams, bearerNow, beam);
            // Only one groan per bearer exists at a time. The groan stops itself once it fades
            // out, and the isStopped sweep below then frees the key for a new one.
            if (beam.live && !beam.thin && beam.strain > STRAIN_MIN_VISIBLE
                    && !STRAIN_SOUNDS.containsKey(entry.getIntKey())) {
                StrainSound groan = new StrainSound(entry.getIntKey());
                STRAIN_SOUNDS.put(entry.getIntKey(), groan);
                net.minecraft.client.Minecraft.getInstance().getSoundManager().play(groan);
            }
            if (beam.live && beam.wound > 0 && bearerNow != null
                    && !CHARGE_SOUNDS.containsKey(entry.getIntKey())) {
                ChargeSound note = new ChargeSound(entry.getIntKey());
                CHARGE_SOUNDS.put(entry.getIntKey(), note);
                net.minecraft.client.Minecraft.getInstance().getSoundManager().play(note);
            }
        }

        // Drop lashes once they have played out.
        LASHES.removeIf(lash -> level.getGameTime() - lash.start() > (LASH_TICKS + 1.0));

        fadeGlows(GLOWS.values().iterator());
        fadeGlows(ENTITY_GLOWS.values().iterator());

        // Drop sounds that have stopped.
        HOLD_SOUNDS.values().removeIf(net.minecraft.client.resources.sounds.AbstractTickableSoundInstance::isStopped);
        ENTITY_HOLD_SOUNDS.values().removeIf(net.minecraft.client.resources.sounds.AbstractTickableSoundInstance::isStopped);
        STRAIN_SOUNDS.values().removeIf(net.minecraft.client.resources.sounds.AbstractTickableSoundInstance::isStopped);
        CHARGE_SOUNDS.values().removeIf(net.minecraft.client.resources.sounds.AbstractTickableSoundInstance::isStopped);

        // Every THREAD_PULSE_TICKS (8) game ticks.
        if (level.getGameTime() % THREAD_PULSE_TICKS == 0) spawnThreadPulses(level);
    }

    /** Sends a pulse along each fully extended ridden thread, scaled by the ride's surge. */
    private static void spawnThreadPulses(ClientLevel level) {
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (Beam beam : BEAMS.values()) {
            if (!beam.live || !beam.thin || beam.extend < 1.0F) continue;
            if (!(level.getEntity(beam.bearer) instanceof Player bearer)) continue;
            if (!(container.getSubLevel(beam.body) instanceof ClientSubLevel subLevel)
                    || subLevel.isRemoved()) continue;
            Vec3 up = subLevel.renderPose(1.0F).transformNormal(new Vec3(0.0, 1.0, 0.0));
            float surge = RideVisuals.surge(beam.body, 1.0F);
            Spectrum band = beam.band;
            Fx.light(band);
            // The supplier looks the container up again on each call, so the pulse follows the
            // body as it moves and can return null once the body is gone.
            Fx.pulse(() -> end(level, SubLevelContainer.getContainer(level), beam, 1.0F),
                    new org.joml.Vector3f((float) up.x, (float) up.y, (float) up.z),
                    0.15F, 0.45F, 10, band.light().primary(), CLAMP_FLASH * Math.max(0.3F, surge));
        }
    }

    /** A flash and a pulse where a beam clamps on once it has fully extended. */
    private static void playClampFlash(ClientLevel level, Player bearer, Beam beam) {
        Vec3 at = end(level, SubLevelContainer.getContainer(level), beam, 1.0F);
        if (at == null) return;
        // Scale the flash by the held thing's size: an entity's by its box, a sub-level's by its plot.
        double size;
        if (beam.entity >= 0) {
            Entity entity = level.getEntity(beam.entity);
            // Size is half the larger of the entity's width and height, with 0.5 when the thing is
            // not found. Flash size is min(1.2, 0.35 + 0.15 × size). A size of 1 gives 0.5, and
            // the cap is reached at a size of about 5.7.
            size = entity != null ? Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.5 : 0.5;
        } else {
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            size = container != null && container.getSubLevel(beam.body) instanceof ClientSubLevel subLevel
                    ? radius(subLevel)
                    : 0.5;
        }
        Spectrum band = beam.band;
        Fx.light(band);
        int rgb = band.light().primary();
        // Dark bands take the palette's own hot colour. Light bands mix 60% of the way toward
        // white.
        int hot = band.dark() ? band.light().hot() : Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6F);
        // Follow the held point, falling back to where it clamped.
        Supplier<Vec3> where = () -> {
            Vec3 now = end(level, SubLevelContainer.getContainer(level), beam, 1.0F);
            return now != null ? now : at;
        };
        Fx.flash(where, Math.min(MAX_CLAMP_FLASH, CLAMP_FLASH + CLAMP_FLASH_PER_SIZE * (float) size), 5, hot, 0.8F);
        Fx.pulse(where, null, 0.2F, 0.9F, 7, hot, 0.7F);
    }

    /** Eases a body's glow in and out, dropping it from the map once there is nothing to draw. */
    private static void fadeGlows(java.util.Iterator<Glow> it) {
        while (it.hasNext()) {
            Glow glow = it.next();
            glow.before = glow.now;
            float target = glow.wanted ? glow.target : 0.0F;
            // Rising at 0.18 per tick, a glow goes from 0 to full in 6 ticks and to the pinned 0.7
            // in 4. Falling at 0.10 per tick, it drains from full in 10 ticks.
            glow.now = glow.now < target
                    ? Math.min(target, glow.now + GLOW_RISE_STEP)
                    : Math.max(target, glow.now - GLOW_FALL_STEP);
            // A glow is dropped only when no grip wants it and both frames read 0, so the render
            // never reads a half-faded glow that has disappeared.
            if (!glow.wanted && glow.now <= 0.0F && glow.before <= 0.0F) it.remove();
        }
    }

    /**
     * Where the beam meets the held thing this frame, or null when it cannot be found. Entities
     * and sub-levels alike are interpolated to {@code partialTick}.
     */
    @Nullable
    private static Vec3 end(ClientLevel level, @Nullable ClientSubLevelContainer container, Beam beam, float partialTick) {
        if (beam.entity >= 0) {
            net.minecraft.world.entity.Entity entity = level.getEntity(beam.entity);
            if (entity == null || entity.isRemoved()) return null;
            // The entity's mid-height.
            return entity.getPosition(partialTick).add(0.0, entity.getBbHeight() / 2.0, 0.0);
        }
        if (container == null || !(container.getSubLevel(beam.body) instanceof ClientSubLevel subLevel)
                || subLevel.isRemoved()) return null;
        Pose3dc pose = subLevel.renderPose(partialTick);
        Vec3 anchor = pose.transformPosition(beam.anchor);
        if (beam.thin && level.getEntity(beam.bearer) instanceof Player bearer) {
            // A thread runs from the ring along the body's up axis to the anchor's level.
            Vec3 up = pose.transformNormal(new Vec3(0.0, 1.0, 0.0));
            Vec3 ring = RingAnchors.position(bearer, partialTick);
            // This is the point on the line through the ring along the body's up axis that sits
            // level with the anchor. It removes the ring-to-anchor offset's component along up,
            // which assumes up comes out of transformNormal at unit length.
            return ring.subtract(up.scale(ring.subtract(anchor).dot(up)));
        }
        return anchor;
    }

    public static void clear() {
        BEAMS.clear();
        RETIRED_BEAMS.clear();
        LASHES.clear();
        GLOWS.clear();
        ENTITY_GLOWS.clear();
        // The sounds are stopped before their maps are cleared, so none keeps playing untracked.
        for (HoldSound hum : HOLD_SOUNDS.values()) net.minecraft.client.Minecraft.getInstance().getSoundManager().stop(hum);
        for (HoldSound hum : ENTITY_HOLD_SOUNDS.values()) net.minecraft.client.Minecraft.getInstance().getSoundManager().stop(hum);
        for (StrainSound groan : STRAIN_SOUNDS.values()) net.minecraft.client.Minecraft.getInstance().getSoundManager().stop(groan);
        for (ChargeSound note : CHARGE_SOUNDS.values()) net.minecraft.client.Minecraft.getInstance().getSoundManager().stop(note);
        STRAIN_SOUNDS.clear();
        CHARGE_SOUNDS.clear();
        HOLD_SOUNDS.clear();
        ENTITY_HOLD_SOUNDS.clear();
    }

    /** Embers drift off a beam strained past halfway, more as the strain climbs. */
    private static void spawnEmbers(ClientLevel level, @Nullable ClientSubLevelContainer container,
                                    Player bearer, Beam beam) {
        Vec3 to = end(level, container, beam, 1.0F);
        if (to == null) return;
        Vec3 from = RingAnchors.position(bearer, 1.0F);
        net.minecraft.util.RandomSource random = Fx.random();
        // Embers start at half strain and climb to 3 × density at full strain. For example, strain
        // 0.75 at density 1 gives a rate of 1.5.
        float rate = (beam.strain - 0.5F) * 2.0F * 3.0F * Fx.density();
        // The fractional part of the rate becomes the chance of one more ember. A rate of 1.5
        // yields 1 or 2 embers with even odds.
        int n = (int) rate + (random.nextFloat() < (rate % 1) ? 1 : 0);
        if (n <= 0) return;
        Spectrum band = beam.band;
        Fx.light(band);
        // Along the bow as drawn, or its rest before it has been placed.
        Vec3 c = beam.bow.placed()
                ? new Vec3(beam.bow.x(), beam.bow.y(), beam.bow.z())
                : rest(from, to, beam.strain, taut(beam, 1.0F));
        for (int i = 0; i < n; i++) {
            Vec3 at = curvePoint(from, to, c, random.nextFloat());
            Fx.spark(at, new Vec3((random.nextDouble() - 0.5) * 0.04, -0.010, (random.nextDouble() - 0.5) * 0.04),
                            10 + random.nextInt(8), 0.030F,
                            Spectrum.Palette.mix(band.light().primary(), 0xFFFFFF, 0.4F), 0.85F)
                    .gravity(0.025F);
        }
    }

    /** Plays the lash and effects when a bearer's grip is released or slips. */
    public static void onEvent(Player bearer, RingEventType event) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        Beam beam = BEAMS.get(bearer.getId());
        Vec3 ring = RingAnchors.position(bearer, 1.0F);
        Vec3 to = beam != null
                ? end(level, SubLevelContainer.getContainer(level), beam, 1.0F)
                : null;
        // With no beam, or no findable end, the lash starts 4 blocks along the bearer's look.
        if (to == null) to = ring.add(bearer.getLookAngle().scale(4.0));
        boolean snap = event == RingEventType.GRIP_SLIPPED;
        // A slip whips the loose end back to the ring. A release flings it 4 blocks further along
        // the look.
        Vec3 whip = snap
                ? ring.subtract(to)
                : bearer.getLookAngle().scale(4.0);
        Spectrum band = beam != null ? beam.band : RingEffects.spectrum(bearer);
        LASHES.add(new Lash(bearer.getId(), to, whip, snap, level.getGameTime(), band));
        if (beam != null) {
            // Zeroing both fade values makes the beam vanish at once while the lash takes its
            // place. Without a live entry, the next tick removes it.
            beam.prevFade = 0.0F;
            beam.fade = 0.0F;
            beam.live = false;
        }

        Fx.light(band);
        int rgb = band.light().primary();
        int hot = band.dark() ? band.light().hot() : Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6F);
        net.minecraft.util.RandomSource random = Fx.random();

        if (snap) {
            // The tether goes at the body: a flash, sparks and shards thrown off, and a flash at
            // the ring.
            Vec3 at = to;
            Fx.flash(() -> at, 1.1F, 6, hot, 0.9F);
            for (int i = Fx.count(14, 6); i > 0; i--) {
                Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian() + 0.4, random.nextGaussian())
                        .normalize().scale(0.12 + random.nextDouble() * 0.15);
                Fx.spark(at, v, 10 + random.nextInt(10), 0.04F, random.nextBoolean() ? hot : rgb, 0.95F)
                        .gravity(0.03F);
            }
            for (int i = Fx.count(6, 2); i > 0; i--) {
                Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                        .normalize().scale(0.08);
                Fx.mote(at, v, 14 + random.nextInt(8), 0.07F, Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.3F), 0.9F)
                        .sprite(Fx.Sprite.SHARD).gravity(0.02F).drag(0.9F);
            }
            Fx.flash(() -> RingAnchors.position(bearer, 1.0F), 0.5F, 5, hot, 0.6F);
        } else {
            Vec3 look = bearer.getLookAngle();
            Fx.pulse(() -> RingAnchors.position(bearer, 1.0F),
                    new org.joml.Vector3f((float) look.x, (float) look.y, (float) look.z),
                    0.15F, 1.1F, 8, hot, 0.8F);
        }
    }

    /** Plays the lock effect at the pinned thing, two ticks later. */
    public static void pinned(Player bearer, GripsPayload.Entry entry) {
        // The lock effect runs two ticks after the pin.
        io.github.priteto.createlanterns.client.fx.Fx.later(2, () -> lock(bearer, entry));
    }

    private static void lock(Player bearer, GripsPayload.Entry entry) {
        // Runs two ticks after the pin, so the bearer may have gone in the meantime.
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null || bearer.isRemoved()) return;

        Vec3 at = where(level, entry, 1.0F);
        if (at == null) return; // Held thing not found.

        // Direction from the held point toward the bearer's eyes.
        Vec3 toward = bearer.getEyePosition().subtract(at);
        // This skips the effect when the held point is within 0.01 blocks of the bearer's eyes,
        // where the direction cannot be normalized.
        if (toward.lengthSqr() < 1.0e-4) return;
        toward = toward.normalize();

        Spectrum band = entry.band();
        Fx.light(band);
        int rgb = band.light().primary();
        int hot = band.dark() ? band.light().hot() : Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6F);

        // A pulse at the held point, facing the bearer.
        Fx.pulse(() -> at, new org.joml.Vector3f((float) toward.x, (float) toward.y, (float) toward.z),
                0.3F, 1.2F, 8, hot, 0.8F);

        // Sparks converge on the held point from a ring around it, arriving as they die.
        Vec3 side = toward.cross(Math.abs(toward.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
                .normalize();
        Vec3 other = toward.cross(side);
        net.minecraft.util.RandomSource random = Fx.random();
        double turn = random.nextDouble() * Math.PI * 2.0;
        int n = Fx.count(6, 3);
        for (int i = 0; i < n; i++) {
            double angle = turn + Math.PI * 2.0 * i / n;
            Vec3 from = at.add(side.scale(Math.cos(angle) * 0.9)).add(other.scale(Math.sin(angle) * 0.9));
            // Each spark's velocity is its offset divided by LOCK_TICKS, and it lives LOCK_TICKS
            // ticks. With no gravity or bounce it covers its 0.9-block start distance over exactly
            // its lifetime.
            Fx.spark(from, at.subtract(from).scale(1.0 / LOCK_TICKS),
                            LOCK_TICKS, 0.03F, hot, 0.9F)
                    .gravity(0.0F).drag(1.0F).bounce(0.0F);
        }
    }

    /** Where a held body is in this frame, or null when it cannot be found. */
    @Nullable
    private static Vec3 where(ClientLevel level, GripsPayload.Entry entry, float partialTick) {
        if (entry.isEntity()) {
            Entity entity = level.getEntity(entry.entity());
            return entity != null && !entity.isRemoved()
                    ? entity.getPosition(partialTick).add(0.0, entity.getBbHeight() / 2.0, 0.0)
                    : null;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(entry.body()) instanceof ClientSubLevel subLevel)
                || subLevel.isRemoved()) return null;
        return subLevel.renderPose(partialTick).transformPosition(entry.anchor());
    }

    /** The beam's visible reach for this bearer, 0..1 -- what particles must stop at. */
    public static float reach(Player player, float partialTick) {
        Beam beam = BEAMS.get(player.getId());
        if (beam == null) return 0.0F;
        // Zero when the bearer has no current beam. Retired beams never count here.
        float extend = Ease.smoothstep(0.0F, 1.0F, Mth.lerp(partialTick, beam.prevExtend, beam.extend));
        return extend * Ease.smoothstep(0.0F, 1.0F, Mth.lerp(partialTick, beam.prevFade, beam.fade));
    }

    /** This bearer's beam strain at the partial tick, 0 for a ridden thread. */
    public static float strain(Player player, float partialTick) {
        Beam beam = BEAMS.get(player.getId());
        return beam != null && !beam.thin ? Mth.lerp(partialTick, beam.prevStrain, beam.strain) : 0.0F;
    }

    public static float slip(Player player, float partialTick) {
        Beam beam = BEAMS.get(player.getId());
        return beam != null && !beam.thin ? Mth.lerp(partialTick, beam.prevSlip, beam.slip) : 0.0F;
    }

    /** The beam's reach for a held (not ridden) grip, 0 for a ridden thread. */
    public static float holdReach(Player player, float partialTick) {
        Beam beam = BEAMS.get(player.getId());
        return beam != null && !beam.thin ? reach(player, partialTick) : 0.0F;
    }

    /** This bearer's capture point on the body, at the render tick's partial -- FX only. */
    @Nullable
    public static Vec3 heldPoint(Player player, float partialTick) {
        Beam beam = BEAMS.get(player.getId());
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (beam == null || beam.thin || level == null) return null;
        return end(level, SubLevelContainer.getContainer(level), beam, partialTick);
    }

    /**
     * Writes the held thing's orientation into {@code out}, or returns {@code false} when there
     * is no held (not ridden) thing to read it from.
     */
    public static boolean heldTurn(Player player, float partialTick, Quaternionf out) {
        Beam beam = BEAMS.get(player.getId());
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (beam == null || beam.thin || level == null) return false;
        if (beam.entity >= 0) {
            Entity entity = level.getEntity(beam.entity);
            if (entity == null || entity.isRemoved()) return false;
            out.set(HeldPoses.turn(entity, partialTick));
            return true;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(beam.body) instanceof ClientSubLevel subLevel)
                || subLevel.isRemoved()) return false;
        org.joml.Quaterniondc q = subLevel.renderPose(partialTick).orientation();
        // The pose's double-precision orientation is narrowed to floats.
        out.set((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w());
        return true;
    }

    /** One line ready to draw: both ends and the bow's control point camera-relative, with its colours. */
    private record End(org.joml.Vector3f from, org.joml.Vector3f to,
                       org.joml.Vector3f control,
                       int rgb, int hot, boolean dark, float extend, float fade,
                       float strain, float slip, int seed, float width, float gather) {
        End(org.joml.Vector3f from, org.joml.Vector3f to, org.joml.Vector3f control,
            int rgb, int hot, boolean dark, float extend, float fade, float strain, float slip, int seed) {
            this(from, to, control, rgb, hot, dark, extend, fade, strain, slip, seed, 1.0F, 0.0F);
        }
    }

    private static double sag(Vec3 from, Vec3 to, float strain, float taut) {
        // Slack grows with length and strain, and tightens as the beam is drawn.
        return from.distanceTo(to) * (0.03 + 0.14 * strain) * Mth.lerp(taut, 1.0, BOWSTRING_SAG);
    }

    /** Where the beam's bow rests: below the midpoint by twice the sag. */
    private static Vec3 rest(Vec3 from, Vec3 to, float strain, float taut) {
        // A quadratic bezier passes halfway between the chord midpoint and its control point at t
        // = 0.5. Setting the control 2 × sag below the midpoint therefore puts the curve's lowest
        // middle point exactly one sag below it.
        return from.add(to).scale(0.5).add(0.0, -2.0 * sag(from, to, strain, taut), 0.0);
    }

    /** How drawn this beam's loop is: the windup flex alone, 0 relaxed to 1 loaded. */
    private static float taut(Beam beam, float partialTick) {
        return Mth.lerp(partialTick, GripStance.Wind.drawn(beam.prevWound), GripStance.Wind.drawn(beam.wound));
    }

    /** The windup charge alone -- what brightens the beam, 0 rested to 1 charged. */
    private static float charged(Beam beam, float partialTick) {
        return Mth.lerp(partialTick, GripStance.Wind.charge(beam.prevWound), GripStance.Wind.charge(beam.wound));
    }

    /** A quadratic bezier's point at {@code t}. */
    private static Vec3 curvePoint(Vec3 from, Vec3 to, Vec3 control, float t) {
        double u = 1.0 - t;
        return from.scale(u * u).add(control.scale(2.0 * u * t)).add(to.scale(t * t));
    }

    /** A point relative to the eye, as a float vector. */
    private static org.joml.Vector3f relative(Vec3 at, Vec3 eye) {
        return new org.joml.Vector3f((float) (at.x - eye.x), (float) (at.y - eye.y), (float) (at.z - eye.z));
    }

    /**
     * Draws every beam and lash, light bands then dark, each with a glow at the held end and at
     * the ring.
     */
    public static void renderBeams(Camera camera, float partialTick) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        strainedDrawn = 0;
        lashesDrawn = 0;
        retractingDrawn = 0;
        bowedDrawn = 0;
        beamsDrawn = 0;
        if ((BEAMS.isEmpty() && RETIRED_BEAMS.isEmpty() && LASHES.isEmpty()) || level == null) return;

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        Vec3 eye = camera.getPosition();
        // Game ticks run at 20 per second. This clock drives the bow's steps, the shimmer and the
        // glow's turn.
        double seconds = ((double) level.getGameTime() + partialTick) / 20.0;
        List<End> ends = ENDS;
        ends.clear();
        for (Beam beam : BEAMS.values()) drawn(level, container, beam, eye, seconds, partialTick, ends);
        // Retired beams draw while they fade.
        for (Beam beam : RETIRED_BEAMS) drawn(level, container, beam, eye, seconds, partialTick, ends);

        // Lashes left by releases and slips.
        List<End> lashes = lashes(level, eye, partialTick);
        if (ends.isEmpty() && lashes.isEmpty()) return;

        // Light bands draw first, then dark. Each pass flushes its ribbons, then its glows, under
        // its own render type.
        for (boolean dark : new boolean[]{false, true}) {
            VertexConsumer ribbons = BUFFERS.getBuffer(GLRenderTypes.beam(dark));
            for (End end : ends) {
                if (end.dark() != dark) continue;
                drawBeam(ribbons, end, seconds);
            }
            for (End l : lashes) {
                if (l.dark() != dark) continue;
                drawBeam(ribbons, l, seconds);
                lashesDrawn++;
            }
            BUFFERS.endBatch(GLRenderTypes.beam(dark));

            VertexConsumer glows = BUFFERS.getBuffer(GLRenderTypes.fx(dark));
            for (End end : ends) {
                if (end.dark() != dark) continue;
                // A turning glow at the held end, growing with the beam's reach.
                io.github.priteto.createlanterns.client.fx.Fx.billboard(glows,
                        end.to().x(), end.to().y(), end.to().z(),
                        camera.getLeftVector(), camera.getUpVector(),
                        0.26F * end.extend(), (float) (seconds * 0.9 % (float) (Math.PI * 2.0)),
                        io.github.priteto.createlanterns.client.fx.Fx.Sprite.GLOW,
                        end.hot(), 0.7F * end.fade());
                // And a smaller one at the ring.
                io.github.priteto.createlanterns.client.fx.Fx.billboard(glows,
                        end.from().x(), end.from().y(), end.from().z(),
                        camera.getLeftVector(), camera.getUpVector(),
                        0.12F, 0.0F,
                        io.github.priteto.createlanterns.client.fx.Fx.Sprite.GLOW,
                        end.hot(), 0.5F * end.fade());
            }
            BUFFERS.endBatch(GLRenderTypes.fx(dark));
        }
    }

    /** Queues one beam's ends, bow, and colours for drawing. */
    private static void drawn(ClientLevel level, @Nullable ClientSubLevelContainer container, Beam beam,
                              Vec3 eye, double seconds, float partialTick, List<End> ends) {
        if (!(level.getEntity(beam.bearer) instanceof Player bearer)) return;

        float extend = Ease.outCubic(Mth.lerp(partialTick, beam.prevExtend, beam.extend));
        float shown = Mth.clamp(Mth.lerp(partialTick, beam.prevFade, beam.fade), 0.0F, 1.0F);
        float fade = Ease.smoothstep(0.0F, 1.0F, shown);
        // Nothing is queued for a beam that has barely extended or has all but faded.
        if (extend <= 0.001F || fade <= 0.001F) return;

        Vec3 held = beam.live ? end(level, container, beam, partialTick) : null;
        // The bow still updates only when the beam is drawn.
        if (held == null) held = beam.lastEnd; // The body is out of this frame -- end where it stood.
        if (held == null) return;

        Vec3 ring = RingAnchors.position(bearer, partialTick);
        boolean retracting = !beam.live; // A fading line contracts rather than springing out.
        if (retracting) {
            // The line draws back toward the ring as it fades.
            held = held.lerp(ring, Ease.inCubic(1.0F - shown));
        }
        Vec3 to = ring.lerp(held, extend);
        float strain = Mth.lerp(partialTick, beam.prevStrain, beam.strain);
        float slip = Mth.lerp(partialTick, beam.prevSlip, beam.slip);
        float taut = taut(beam, partialTick);
        float charge = charged(beam, partialTick);
        Vec3 rest = rest(ring, to, strain, taut);
        if (!beam.bow.placed()) {
            // First frame: place the bow at rest, flung toward the held point unless it is a thread.
            double whip = beam.thin ? 0.0 : WHIP_STRENGTH;
            // The last three values are the ring-to-held vector times WHIP_STRENGTH, or zero for a
            // thread.
            beam.bow.place(rest.x, rest.y, rest.z, (held.x - ring.x) * whip, (held.y - ring.y) * whip, (held.z - ring.z) * whip);
        } else {
            // Afterwards it springs toward rest over the time since it was last drawn.
            beam.bow.step(
                    rest.x,
                    rest.y,
                    rest.z,
                    Double.isNaN(beam.drawnAt) ? 0.0 : seconds - beam.drawnAt,
                    ring.distanceTo(to));
        }
        beam.drawnAt = seconds;
        // Strain deepens the beam toward the palette's shadow; a light band's core runs hot white,
        // whiter still as the charge builds.
        Spectrum.Palette palette = beam.band.light();
        // Full strain mixes 45% of the way toward the shadow colour.
        int rgb = Spectrum.Palette.mix(palette.primary(), palette.shadow(), 0.45F * strain);
        int hot = beam.band.dark()
                ? palette.hot()
                : Spectrum.Palette.mix(Spectrum.Palette.mix(palette.primary(), 0xFFFFFF, 0.6F), rgb, 0.6F * strain);
        // A full charge whitens a light band's hot colour by another 20%.
        if (!beam.band.dark() && charge > 0.0F) hot = Spectrum.Palette.mix(hot, 0xFFFFFF, CHARGE_WHITE_MIX * charge);
        // A ridden thread draws thinner and fainter.
        ends.add(new End(
                relative(ring, eye),
                relative(to, eye),
                relative(new Vec3(beam.bow.x(), beam.bow.y(), beam.bow.z()), eye),
                rgb, hot, beam.band.dark(), extend, beam.thin ? 0.6F * fade : fade,
                strain, slip, beam.bearer, beam.thin ? 0.5F : 1.0F, taut));
        beamsDrawn++;
        if (beam.bow.offset() > 0.1) bowedDrawn++;
        if (retracting) retractingDrawn++;
    }

    /** One line's ribbons into the whole tether. */
    private static void drawBeam(VertexConsumer consumer, End end, double seconds) {
        if (GEOMETRY.draw(consumer, end.from().x(), end.from().y(), end.from().z(),
                end.to().x(), end.to().y(), end.to().z(),
                end.control().x(), end.control().y(), end.control().z(),
                end.rgb(), end.hot(), end.fade(), end.strain(), end.slip(), end.seed(),
                end.width(), end.gather(), seconds)) strainedDrawn++;
    }

    /** The lash lines for this frame, camera-relative. */
    private static List<End> lashes(ClientLevel level, Vec3 eye, float partialTick) {
        List<End> drawn = new ArrayList<>();
        double time = (double) level.getGameTime() + partialTick;
        for (Lash lash : LASHES) {
            // k runs 0 to 1 over the lash's LASH_TICKS.
            float k = (float) ((time - lash.start()) / LASH_TICKS);
            if (k < 0.0F || k >= 1.0F) continue;
            if (!(level.getEntity(lash.bearer()) instanceof Player bearer)) continue;

            Vec3 ring = RingAnchors.position(bearer, partialTick);
            Vec3 from;
            Vec3 to;
            if (lash.snap()) {
                // Snapped: the loose end flies back toward the ring.
                from = ring;
                to = lash.to().add(lash.whip().scale(Ease.inCubic(k)));
            } else {
                // Released: the line slides off the ring and flies out along the look.
                from = ring.lerp(lash.to(), Ease.outCubic(k));
                to = lash.to().add(lash.whip().scale(Ease.outCubic(k)));
            }
            Spectrum band = lash.band();
            Spectrum.Palette palette = band.light();
            int rgb = palette.primary();
            int hot = band.dark() ? palette.hot() : Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6F);
            // A snapped lash starts at full strain and relaxes to none. A released lash is never
            // strained.
            float strain = lash.snap() ? (1.0F - k) : 0.0F;
            drawn.add(new End(relative(from, eye), relative(to, eye),
                    relative(rest(from, to, strain, 0.0F), eye),
                    rgb, hot, band.dark(), 1.0F, 1.0F - Ease.smoothstep(0.3F, 1.0F, k), strain, 0.0F,
                    lash.bearer()));
        }
        return drawn;
    }

    public static int[] getStrainDrawCounts() {
        return new int[]{strainedDrawn, lashesDrawn};
    }

    public static int[] getMotionDrawCounts() {
        return new int[]{beamsDrawn, bowedDrawn, retractingDrawn};
    }

    /** A gripped sub-level, with the eased strength its sheen should swell to. */
    public record Wrapped(ClientSubLevel subLevel, float strength, Spectrum.Palette palette,
                          Vec3 centre, double radius) {}

    /** A gripped entity, with the eased strength its glow should swell to. */
    public record WrappedEntity(net.minecraft.world.entity.Entity entity, float strength,
                                Spectrum.Palette palette) {}

    /** The gripped entities with a visible glow this frame. */
    public static List<WrappedEntity> wrappedEntities(float partialTick) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (ENTITY_GLOWS.isEmpty() || level == null) return List.of();
        List<WrappedEntity> wrapped = new ArrayList<>();
        for (var entry : ENTITY_GLOWS.int2ObjectEntrySet()) {
            Glow glow = entry.getValue();
            float strength = Ease.smoothstep(0.0F, 1.0F, Mth.lerp(partialTick, glow.before, glow.now));
            net.minecraft.world.entity.Entity entity = level.getEntity(entry.getIntKey());
            if (strength <= 0.01F || entity == null || entity.isRemoved() || entity.isInvisible()) continue;
            Spectrum.Palette palette = glow.band.light();
            wrapped.add(new WrappedEntity(entity, strength, palette));
        }
        return wrapped;
    }

    /** The gripped sub-levels with a visible glow this frame, constructs excluded. */
    public static List<Wrapped> wrapped(float partialTick) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (GLOWS.isEmpty() || level == null) return List.of();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return List.of();
        List<Wrapped> wrapped = new ArrayList<>();
        for (var entry : GLOWS.entrySet()) {
            Glow glow = entry.getValue();
            float strength = Ease.smoothstep(0.0F, 1.0F, Mth.lerp(partialTick, glow.before, glow.now));
            if (strength <= 0.01F
                    || !(container.getSubLevel(entry.getKey()) instanceof ClientSubLevel subLevel)
                    || subLevel.isRemoved()
                    // Constructs get no sheen.
                    || ClientConstructs.isConstruct(subLevel)) continue;
            Spectrum.Palette palette = glow.band.light();
            wrapped.add(new Wrapped(subLevel, strength, palette,
                    centre(subLevel, partialTick), radius(subLevel)));
        }
        return wrapped;
    }

    /** A body's centre at this partial tick -- the bounds, else the pose's position. */
    public static Vec3 centre(ClientSubLevel subLevel, float partialTick) {
        dev.ryanhcode.sable.companion.math.BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        // The EMPTY box is compared by identity.
        if (box == null || box == dev.ryanhcode.sable.companion.math.BoundingBox3i.EMPTY) {
            org.joml.Vector3dc p = subLevel.renderPose(partialTick).position();
            return new Vec3(p.x(), p.y(), p.z());
        }
        // Block maxima are inclusive, hence the +1. A plot spanning blocks 0..3 covers 0 to 4, so
        // its centre is 2.
        return subLevel.renderPose(partialTick).transformPosition(new Vec3(
                (box.minX() + box.maxX() + 1) / 2.0,
                (box.minY() + box.maxY() + 1) / 2.0,
                (box.minZ() + box.maxZ() + 1) / 2.0));
    }

    /** Half the plot's bounding-box diagonal, 0.5 for an empty plot. */
    public static double radius(ClientSubLevel subLevel) {
        dev.ryanhcode.sable.companion.math.BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null || box == dev.ryanhcode.sable.companion.math.BoundingBox3i.EMPTY) return 0.5;
        // Counted in whole blocks. A 3 × 3 × 3 plot gives 0.5 × √27 ≈ 2.6.
        return 0.5 * Math.sqrt(Mth.square(box.maxX() - box.minX() + 1.0)
                + Mth.square(box.maxY() - box.minY() + 1.0)
                + Mth.square(box.maxZ() - box.minZ() + 1.0));
    }

    /**
     * The body sheen: each gripped sub-level's chunk layers drawn again with the sheen shader,
     * added onto the frame in its glow's band at its glow's strength, depth-tested but not
     * written.
     */
    public static void renderSheen(Camera eye, float partialTick, Matrix4f modelView, Matrix4f projection) {
        ShaderInstance shader = GLShaders.gripSheen();
        // Without the sheen shader nothing is drawn.
        if (GLOWS.isEmpty() || shader == null) return;
        List<Wrapped> wrapped = wrapped(partialTick);
        if (wrapped.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = eye.getPosition();
        SubLevelRenderDispatcher dispatcher = SubLevelRenderDispatcher.get();
        try {
            // Additive (ONE, ONE) over each chunk layer, LEQUAL depth without depth writes.
            for (net.minecraft.client.renderer.RenderType layer
                    : net.minecraft.client.renderer.RenderType.chunkBufferLayers()) {
                layer.setupRenderState();
                com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
                com.mojang.blaze3d.systems.RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
                com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
                com.mojang.blaze3d.systems.RenderSystem.enableCull();
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);

                // Each body is drawn on its own, once per chunk layer.
                for (Wrapped body : wrapped) {
                    // Uniforms are set again for every body, since the colour and strength differ
                    // per body.
                    shader.setDefaultUniforms(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                            modelView, projection, mc.getWindow());
                    int rgb = body.palette().primary();
                    shader.safeGetUniform("SheenColor").set(
                            ((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
                    shader.safeGetUniform("SheenStrength").set(body.strength());
                    shader.apply();
                    dispatcher.renderSectionLayer(java.util.List.of(body.subLevel()), layer, shader,
                            camera.x, camera.y, camera.z, modelView, projection, partialTick);
                    shader.clear();
                }
                layer.clearRenderState();
            }
        } finally {
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        }
    }

    /** The strain groan, placed at the held point of a strained beam. */
    private static final class StrainSound
            extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {

        private final int bearer;
        private float fade;

        StrainSound(int bearer) {
            super(io.github.priteto.createlanterns.registry.GLSounds.GRIP_STRAIN.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            this.bearer = bearer;
            this.looping = true;
            this.delay = 0;
            // The sound starts near-silent. canStartSilent lets the sound manager accept it at
            // that volume.
            this.volume = 0.01F;
            this.pitch = 1.0F;
            place();
        }

        private boolean place() {
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            Beam beam = BEAMS.get(bearer);
            Vec3 at = level != null && beam != null && beam.live
                    ? GripVisuals.end(level, SubLevelContainer.getContainer(level), beam, 1.0F)
                    : null;
            if (at == null) return false;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            return true;
        }

        @Override
        public void tick() {
            Beam beam = BEAMS.get(bearer);
            // Only groans while the beam is live, not a thread, and its end can be placed.
            boolean straining = beam != null && beam.live && !beam.thin && place();
            float worked = straining ? Ease.smoothstep(STRAIN_MIN_VISIBLE, STRAIN_FULL, beam.strain) : 0.0F;
            // Fades in over 5 ticks and out over about 7. The groan stops only once it is fully
            // faded and no strain is being worked.
            this.fade = Math.clamp(this.fade + (worked > 0.0F ? 0.2F : -0.15F), 0.0F, 1.0F);
            if (this.fade <= 0.0F && worked <= 0.0F) {
                this.stop();
                return;
            }
            float slip = beam != null ? beam.slip : 0.0F;
            // The 0.2 floor keeps the groan audible while it fades. At full strain and fade the
            // volume is 0.4. Pitch drops to 0.8 at full strain, and slip raises it back by up to
            // 0.1.
            this.volume = 0.4F * Math.max(worked, 0.2F) * this.fade;
            this.pitch = 0.95F - 0.15F * worked + 0.1F * slip;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /** The windup charge tone at the bearer's ring, climbing as the wind does. */
    private static final class ChargeSound
            extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {

        private final int bearer;
        private float fade;
        private float charge;

        ChargeSound(int bearer) {
            super(io.github.priteto.createlanterns.registry.GLSounds.GRIP_CHARGE.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            this.bearer = bearer;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01F;
            this.pitch = CHARGE_PITCH_FROM;
            place();
        }

        private boolean place() {
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (level != null && level.getEntity(bearer) instanceof Player player) {
                Vec3 at = RingAnchors.position(player, 1.0F);
                this.x = at.x;
                this.y = at.y;
                this.z = at.z;
                return true;
            }
            return false;
        }

        @Override
        public void tick() {
            Beam beam = BEAMS.get(bearer);
            boolean winding = beam != null && beam.live && beam.wound > 0 && place();
            // Charge keeps its last value while fading, so the note fades out at the pitch it
            // reached.
            if (winding) this.charge = GripStance.Wind.charge(beam.wound);
            // Fades in over 4 ticks and out over 3.
            this.fade = Math.clamp(this.fade + (winding ? 0.25F : -0.34F), 0.0F, 1.0F);
            if (this.fade <= 0.0F && !winding) {
                this.stop();
                return;
            }
            // Volume runs from 0.175 with no charge to 0.5 at full charge, before fade.
            this.volume = 0.5F * (0.35F + 0.65F * charge) * this.fade;
            this.pitch = Mth.lerp(charge, CHARGE_PITCH_FROM, CHARGE_PITCH_TO);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /** One held thing's hum -- fading in while the grip is held, out once it is not. */
    private static final class HoldSound
            extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {

        private final UUID body;
        private final int entity;
        private float fade;
        private Vec3 last;

        HoldSound(UUID body, int entity) {
            super(io.github.priteto.createlanterns.registry.GLSounds.GRIP_HOLD.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            this.body = body;
            this.entity = entity;
            this.looping = true;
            this.delay = 0;
            // Starts near-silent and fades in while held.
            this.volume = 0.01F;
            this.pitch = 0.8F;
            Vec3 at = where();
            if (at != null) place(at);
        }

        /** Where the held thing is, whichever kind it is. */
        @Nullable
        private Vec3 where() {
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (level == null) return null;
            if (entity >= 0) {
                net.minecraft.world.entity.Entity held = level.getEntity(entity);
                // The hum sits at the entity's box centre.
                return held != null && !held.isRemoved() ? held.getBoundingBox().getCenter() : null;
            }
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            return container != null && container.getSubLevel(body) instanceof ClientSubLevel subLevel
                    && !subLevel.isRemoved() ? GripVisuals.centre(subLevel, 1.0F) : null;
        }

        private Vec3 place(Vec3 at) {
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            return at;
        }

        @Override
        public void tick() {
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            net.minecraft.world.entity.Entity held = entity >= 0 && level != null
                    ? level.getEntity(entity) : null;
            GripsPayload.Entry entry = entity >= 0
                    ? (held != null ? io.github.priteto.createlanterns.client.grip.ClientGrips.on(held) : null)
                    : io.github.priteto.createlanterns.client.grip.ClientGrips.on(body);
            Vec3 where = where();
            boolean holding = entry != null && entry.held() && where != null;
            this.fade = Math.clamp(this.fade + (holding ? 0.15F : -0.12F), 0.0F, 1.0F);
            // A thing that can no longer be found stops the hum at once, even mid-fade.
            if ((!holding && this.fade <= 0.0F) || where == null) {
                this.stop();
                return;
            }

            // The hum swells and rises with the held thing's speed.
            Vec3 at = place(where);
            // Distance moved per tick times 20 gives blocks per second. Speed saturates at 16
            // blocks per second.
            float speed = last != null ? (float) at.distanceTo(last) * 20.0F : 0.0F;
            last = at;
            float moving = Math.min(speed / 16.0F, 1.0F);
            // Strain louder and deeper.
            float strain = entry != null ? io.github.priteto.createlanterns.client.grip.ClientGrips.strain(entry.bearer()) : 0.0F;
            // A slipping grip dips the hum one tick out of three.
            float slip = entry != null ? io.github.priteto.createlanterns.client.grip.ClientGrips.slip(entry.bearer()) : 0.0F;
            // A grip slipping past 0.2 cuts the hum on every third game tick by 60% of its slip.
            // At full slip that leaves 40% of the volume.
            float stutter = slip > 0.2F && (level != null ? level.getGameTime() : 0L) % 3 == 0 ? 1.0F - 0.6F * slip : 1.0F;
            // Example: held, half speed (moving 0.5), no strain, full fade gives 0.35 + 0.225 =
            // 0.575.
            this.volume = fade * (0.35F + 0.45F * moving + 0.20F * strain) * stutter;
            // Full speed raises pitch to 1.25. Full strain lowers it by 18%.
            this.pitch = (0.80F + 0.45F * moving) * (1.0F - 0.18F * strain);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
