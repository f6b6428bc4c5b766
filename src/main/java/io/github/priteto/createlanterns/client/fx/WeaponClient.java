package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.client.render.LaserRifleRenderer;
import io.github.priteto.createlanterns.client.sound.BeamSound;
import io.github.priteto.createlanterns.client.sound.LaserSound;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.util.PointLights;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.WeaponFx;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlockEntity;
import io.github.priteto.createlanterns.weapon.laser.BeamMeetings;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client side life of every contraption weapon: effects, point lights and
 * looped sounds of lit rifles and of the knots their beams meet in.
 */
public final class WeaponClient implements WeaponFx.Client {

    // audio
    /** simultaneous held beam loops, further lasers wait their turn. */
    private static final int SOUNDING = 8;
    private static final float HUM_CLASH_LOWER = 0.8F;

    // constants
    /** orb offset ahead of the muzzle, and its further push with overcharge. */
    private static final double ORB_AHEAD = 0.5;
    private static final double ORB_FURTHER = 0.45;
    /** ticks a view may go silent before its beam is taken as gone. */
    private static final long SEEN_FOR = 2L;

    // state
    /** heads currently lit, stamped with the tick they were last seen. */
    private static final Map<LaserRifleBlockEntity, Long> LIT = new HashMap<>();
    /**
     * Each rifle has one loop, counted toward SOUNDING.
     */
    private static final Map<LaserRifleBlockEntity, LaserSound> SOUNDS = new HashMap<>();
    /** phase each rifle was last seen in. */
    private static final Map<LaserRifleBlockEntity, WeaponCycle.Phase> SEEN = new HashMap<>();

    private record View(Level level, Vec3 from, Vec3 aim, Vec3 up,
        double reach, LaserBeam.Shape shape, float power,
        boolean lands, Vec3 end, double blast, int age) {
    }

    // last charge seen per rifle, to catch the crossing into overcharge.
    private static final Map<LaserRifleBlockEntity, Float> CHARGED = new HashMap<>();
    /**
     * Fades are keyed by the beam's rifle key, and laser() removes them by the rifle's packed
     * block position. A rifle firing again at that spot drops its old fade.
     */
    private static final Map<Long, Fade> FADES = new HashMap<>();
    /** a rifle's reach while cut, the run starts from it once freed. */
    private static final Map<LaserRifleBlockEntity, Double> CUT_AT = new HashMap<>();
    /** knot each cut rifle ran into. */
    private static final Map<LaserRifleBlockEntity, Long> CUT_KNOT = new HashMap<>();
    /** rifles cut within their opening ticks, they do not swell. */
    private static final Set<LaserRifleBlockEntity> CUT_OPENING =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * These are beams growing out from a former cut.
     */
    private static final Map<LaserRifleBlockEntity, Run> RUNS = new HashMap<>();
    /** held hum per knot family. */
    private static final Map<Long, BeamSound> HUMS = new HashMap<>();
    /**
     * These hums are winding down and still count toward the loop cap.
     */
    private static final List<BeamSound> HUMS_ENDING = new ArrayList<>();
    /**
     * Weak keys let an unloaded level's scene go with it.
     */
    private static final Map<Level, BeamMeetings.Result> SCENES = new WeakHashMap<>();
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * This offset keeps knot light indices far above the rifle indices 0 to 10. A knot family key
     * that equals a rifle's packed position then still cannot overwrite that rifle's lights.
     */
    private static final long KNOT_LIGHTS = 1L << 40;
    private static final int KNOT_LIGHT = 0, KNOT_SPOT_LIGHT = 1, KNOT_BEAM_LIGHT = 2;
    /**
     * Clash flashes come on ticks divisible by this.
     */
    private static final int CLASH_FLASH_EVERY = 8;
    // Geometry of the charge gather, the coil arcs and the cog arcs.
    private static final double GATHER_NEAR = 1.8, GATHER_FAR = 2.6;
    private static final double COIL_NEAR = 0.4, COIL_SPAN = 2.2, COIL_OUT = 0.22;
    private static final double COG_BACK = 3.5, COG_OUT = 0.55;
    private static final double RUMBLE_NEAR = 12.0, RUMBLE_FAR = 40.0, STRIKE_REACH = 3.5;
    private static final double EFFECTS_SEEN = 64.0, AURA_OUT = 0.8;
    private static final int RUMBLE_EVERY = 5, BURN_EVERY = 3, LAST_TICKS = 6;
    private static final int SMOKE_SHADE = 0x7A7672;
    private static final int EMBER_COLOUR = 0xFF8A30;
    private static final int MELT_GLOW = 0xFF7A2A;
    /** light indices of a rifle's orb, cells, spot and beam. */
    private static final int BALL_LIGHT = 0, CELL_LIGHT = 1, SPOT_LIGHT = 9, BEAM_LIGHT = 10;
    /** ticks count running ticks only, beats every tick, frozen ones included. */
    private static long ticks, beats;
    // beams opened within effect range, counted for tests.
    private static int bursts;

    public static Fade fade(LaserBeam.Last beam, Level level, @Nullable LaserRifleBlockEntity rifle, boolean remote, boolean swells, LaserRifleRenderer.Join join, BeamRenderer.Colours colours) {
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        Vec3 eye = renderer.getMainCamera().getPosition();
        // An eye behind the muzzle projects to a negative distance, so it is clamped to zero.
        double along = Math.max(0, eye.subtract(beam.muzzle()).dot(beam.aim()));
        double sight = remote ? renderer.getDepthFar() : renderer.getRenderDistance();
        double length = LaserRifleRenderer.drawnTo(beam.muzzle(), beam.aim(), beam.reach(), beam.endless(), eye);
        // Only the part of the beam within sight of the eye counts, measured from where the eye
        // projects onto it. For example, an eye 10 blocks along with a sight of 160 sees up to 170
        // blocks, capped at the drawn length. The tail speed is taken from that length.
        float seen = (float) Math.max(0, Math.min(length, along + sight));

        return new Fade(beam, level, ticks, (float) LaserBeam.tailSpeed(seen), seen, rifle, swells, join, colours);
    }

    public static List<Fade> fades(Level level) {
        List<Fade> fading = new ArrayList<>();
        for (Fade fade : FADES.values())
            if (fade.level() == level && !fade.over())
                fading.add(fade);
        return fading;
    }

    /** rifles on this level lit within the last few ticks. */
    public static List<LaserRifleBlockEntity> lasers(Level level) {
        List<LaserRifleBlockEntity> live = new ArrayList<>();
        for (Map.Entry<LaserRifleBlockEntity, Long> seen : LIT.entrySet())
            if (live(seen.getKey(), seen.getValue(), level))
                live.add(seen.getKey());

        return live;
    }

    /**
     * The point lights weapon beams, fading beams and knots shed this frame.
     */
    public static Map<UUID, List<PointLights.Light>> lights(Level level) {
        Map<UUID, List<PointLights.Light>> lights = new HashMap<>();
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        for (LaserRifleBlockEntity rifle : lasers(level)) {
            long at = rifle.getBlockPos().asLong();
            boolean firing = rifle.phase() == WeaponCycle.Phase.FIRING;
            // A firing rifle uses its locked power, and a charging one uses the charge so far.
            float charged = firing ? rifle.power() : rifle.charged();

            float over = LaserBeam.overcharge(charged);
            Vec3 muzzle = rifle.muzzle();
            Vec3 aim = rifle.aim();
            // For example, with over at 1 the orb sits 0.95 ahead of the muzzle.
            Vec3 ball = muzzle.add(aim.scale(ORB_AHEAD + ORB_FURTHER * over));

            // With over at 1, a firing orb glows at 15. A charging orb glows at 4, plus up to 6
            // for fill, plus up to 5 for overcharge.
            int glow = firing
                ? 12 + Math.round(3 * over)
                : 4 + Math.round(6 * Math.min(1, charged)) + Math.round(5 * over);

            light(lights, at, BALL_LIGHT, ball, glow);

            // Overcharge lights the cells behind the muzzle.
            if (over > 0)
                for (int cell = 0; cell < 3; cell++)
                    light(lights, at, CELL_LIGHT + cell, muzzle.subtract(aim.scale(0.5 + cell)), 8 + Math.round(6 * over));

            if (!firing)
                continue;

            BeamRenderer.lights(
                lights, at, BEAM_LIGHT, SPOT_LIGHT, muzzle, aim,
                reached(rifle, 0), 0, false, 11 + Math.round(4 * over),
                15, Integer.MAX_VALUE, eye
            );

            // A landed beam that is not still running out lights its impact.
            if (rifle.lands() && !RUNS.containsKey(rifle))
                light(lights, at, SPOT_LIGHT, rifle.impact().subtract(aim.scale(0.5)), 15);
        }

        // Fading beams keep lighting what is left of them.
        for (Fade fade : fades(level)) {
            // Fades reuse the rifle's beam and spot indices. A live firing rifle has already
            // removed its fade, so they do not meet.
            fadeLights(lights, fade, fade.beam().rifle(), BEAM_LIGHT, SPOT_LIGHT, eye);
        }

        // Drawn knots shed theirs too.
        for (CombinedBeams.Seen seen : CombinedBeams.knots(level)) {
            CombinedBeamsPayload.Knot knot = seen.knot();
            long family = knot.family();

            // Knots of an own pair are skipped here and lit by ShoulderBeamsClient further down.
            if (CombinedBeams.age(seen, 0) <= 0 || ShoulderBeamsClient.ownPair(level, knot))
                continue;
            // Dark knots shed no light.
            if (LaserRifleRenderer.colours(knot).dark())
                continue;

            light(lights, family, KNOT_LIGHTS, knot.point(), 15);

            float age = CombinedBeams.beamAge(seen, 0);
            if (!knot.combined() || age <= 0) continue;

            // The combined beam grows over its first four ticks of age. For example, age 2 lights
            // half its length. It lights its landing only once fully grown.
            BeamRenderer.lights(
                lights, family, KNOT_LIGHTS + KNOT_BEAM_LIGHT, KNOT_LIGHTS + KNOT_SPOT_LIGHT, knot.point(), knot.aim(), knot.length() * Math.clamp(age / 4, 0.0, 1.0), 0, knot.lands() && age >= 4,

                11 + Math.round(4 * LaserBeam.overcharge(knot.pull())), 15,
                Integer.MAX_VALUE, eye
            );
        }

        for (CombinedBeams.Ending ending : CombinedBeams.ending(level)) {
            long family = ending.knot().family();

            if (ShoulderBeamsClient.ownPair(level, ending.knot()))
                continue;

            // An ending knot lights its point while it shrinks.
            if (ending.shrink(0) > 0)
                light(lights, family, KNOT_LIGHTS, ending.point(), 15);

            // and its fading beam, on the knot's keys.
            if (ending.fade() == null || ending.fade().over())
                continue;

            // An ending knot's fading beam uses the knot's keys, so it takes over the lights the
            // knot shed while drawn.
            fadeLights(lights, ending.fade(), family, KNOT_LIGHTS + KNOT_BEAM_LIGHT, KNOT_LIGHTS + KNOT_SPOT_LIGHT, eye);
        }

        ShoulderBeamsClient.lights(lights, level, eye);

        return lights;
    }

    /** lights along a fading beam, behind its receding tail. */
    private static void fadeLights(
        Map<UUID, List<PointLights.Light>> lights, Fade fade,
        long key, long beamIndex, long spotIndex, Vec3 eye
    ) {
        LaserBeam.Last beam = fade.beam();
        double reach = beam.reach();
        double tail = fade.speed() * fade.since(0);

        BeamRenderer.lights(
            lights, key, beamIndex, spotIndex, beam.muzzle(), beam.aim(),
            reach, tail, beam.lands() && tail < reach, 11 + Math.round(4 * LaserBeam.overcharge(beam.power())),
            15, Integer.MAX_VALUE, eye
        );
    }

    private static void light(Map<UUID, List<PointLights.Light>> lights, long rifle, long index, Vec3 at, int level) {
        BeamRenderer.light(lights, rifle, index, at, level);
    }

    /** per client tick upkeep: drops stale entries, runs knot effects and keeps the sounds. */
    public static void tick(Level level) {
        boolean frozen = !level.tickRateManager().runsNormally();
        // Beats advance even while frozen, so sound timeouts checked through due() keep
        // progressing. Ticks advance only while running, so stamps and fades hold still.
        beats += 1;

        if (!frozen) {
            ticks += 1;
            // Pruning happens only on running ticks. While frozen, ticks stays put, so rifles lit
            // before the freeze stay live and keep being listed.
            LIT.entrySet().removeIf(seen -> !live(seen.getKey(), seen.getValue(), level));
            SEEN.keySet().removeIf(rifle -> rifle.isRemoved() || rifle.getLevel() != level);
            CHARGED.keySet().removeIf(rifle -> rifle.isRemoved() || rifle.getLevel() != level);
            FADES.values().removeIf(fade -> fade.level() != level || fade.over());
            CUT_AT.keySet().removeIf(rifle -> rifle.isRemoved() || rifle.getLevel() != level);
            CUT_KNOT.keySet().removeIf(rifle -> rifle.isRemoved() || rifle.getLevel() != level);
            CUT_OPENING.removeIf(BlockEntity::isRemoved);
            // A run ends once its front reaches the reach, or when the rifle stops firing.
            RUNS.entrySet().removeIf(run -> run.getKey().isRemoved() || run.getKey().getLevel() != level || run.getKey().phase() != WeaponCycle.Phase.FIRING || run.getValue().front(0) >= run.getKey().reach());
            CombinedBeams.tick(level);
            combined(level);
        }

        SoundManager manager = Minecraft.getInstance().getSoundManager();
        // A loop is dropped when it has stopped, its rifle is gone, or it has gone inactive past
        // its due beat.
        SOUNDS.values().removeIf(loop -> loop.isStopped()
            || loop.gone(level) || !manager.isActive(loop) && loop.due(beats));

        hums(level, manager);

        if (!frozen)
            return;

        for (LaserRifleBlockEntity rifle : lasers(level))
            // While frozen, keep the lit rifles' loops going.
            sound(rifle, rifle.phase());
    }

    /** running ticks counted on the client. */
    public static long clock() {
        return ticks;
    }

    public static void clear() {
        FarBeams.clear();
        CombinedBeams.clear();
        LIT.clear();
        SOUNDS.clear();
        SEEN.clear();
        CHARGED.clear();
        FADES.clear();
        CUT_AT.clear();
        CUT_KNOT.clear();
        CUT_OPENING.clear();
        RUNS.clear();
        // Hums are ended before the map is cleared, since nothing else holds them afterwards.
        HUMS.values().forEach(BeamSound::end);
        HUMS.clear();
        HUMS_ENDING.clear();
        SCENES.clear();
    }

    /** the meeting result for one level, an empty one erases its entry. */
    public static void scene(Level level, BeamMeetings.Result result) {
        // An empty result removes the entry, so scene() falls back to EMPTY.
        if (result.cuts().isEmpty() && result.meetings().isEmpty())
            SCENES.remove(level);
        else
            SCENES.put(level, result);
    }

    public static BeamMeetings.Result scene(Level level) {
        return SCENES.getOrDefault(level, BeamMeetings.Result.EMPTY);
    }

    /** lit heads, test use. */
    public static int lit() {
        return LIT.size();
    }

    /** beam loops sounding, test use. */
    public static int sounding() {
        return SOUNDS.size();
    }

    /** combination hums playing, test use. */
    public static int humming() {
        return HUMS.size();
    }

    /** where a beam visibly stands, short of instant reach while it dashes */
    public static double reached(LaserRifleBlockEntity rifle, float partialTick) {
        Run run = RUNS.get(rifle);
        double reach = rifle.reach();

        // The run's front never draws past the actual reach.
        return run == null ? reach : Math.min(reach, run.front(partialTick));
    }

    /** a beam still running out to its reach. */
    public static boolean running(LaserRifleBlockEntity rifle) {
        return RUNS.containsKey(rifle);
    }

    /** false for a rifle cut within its opening ticks. */
    public static boolean swells(LaserRifleBlockEntity rifle) {
        return !CUT_OPENING.contains(rifle);
    }

    public static int fading() {
        return FADES.size();
    }

    /** beams opened within effect range, test use. */
    public static int bursts() {
        return bursts;
    }

    /** an active rifle on this level, seen within the last few ticks. */
    private static boolean live(LaserRifleBlockEntity rifle, long seen, Level level) {
        // A rifle counts as live only when it was stamped within SEEN_FOR running ticks and its
        // phase is still active.
        return !rifle.isRemoved() && rifle.getLevel() == level && ticks - seen <= SEEN_FOR && rifle.phase().active();
    }

    @Override
    public void tick(WeaponHeadBlockEntity head) {
        // Opening state is tracked for every level, but effects run only for the rendered one.
        if (head instanceof LaserRifleBlockEntity rifle) opening(rifle);

        // Effects only for the level being rendered.
        if (head.getLevel() != Minecraft.getInstance().level)
            return;
        if (head instanceof LaserRifleBlockEntity rifle) laser(rifle);
    }

    /** tracks rifles cut within their first ticks of firing. */
    private static void opening(LaserRifleBlockEntity rifle) {
        WeaponCycle.Phase phase = rifle.phase();

        if (phase == WeaponCycle.Phase.FIRING) {
            // A beam cut before its fourth shown tick never swells. The mark clears on charging
            // again or once no winding beam remains.
            if (rifle.cut() && rifle.shown() < 4)
                CUT_OPENING.add(rifle);
        } else if (phase == WeaponCycle.Phase.CHARGING || rifle.winding() == null)
            CUT_OPENING.remove(rifle);
    }

    @Override
    public double reach(WeaponHeadBlockEntity head, double range) {
        // Levels other than the rendered one are limited to 32 blocks of reach.
        return head.getLevel() == Minecraft.getInstance().level
            ? range
            : Math.min(range, 32);
    }

    /** the rendered level asks its chunk cache, any other level itself. */
    @Override
    public boolean loaded(WeaponHeadBlockEntity head, int chunkX, int chunkZ) {
        Level level = head.getLevel();

        if (level == null)
            return false;

        return level == Minecraft.getInstance().level
            ? level.getChunkSource().hasChunk(chunkX, chunkZ)
            : level.hasChunk(chunkX, chunkZ);
    }

    /** cut length from the drawn knots on the rendered level, from the level's scene elsewhere. */
    @Override
    public double cut(WeaponHeadBlockEntity head) {
        Level level = head.getLevel();
        if (level == null)
            return Double.POSITIVE_INFINITY;
        long at = head.getBlockPos().asLong();

        if (level == Minecraft.getInstance().level) {
            return CombinedBeams.cut(level, at);
        }

        BeamMeetings.Cut cut = scene(level).cut(at);

        return cut == null ? Double.POSITIVE_INFINITY : cut.length();
    }

    /** meeting status, read the same way as the cut. */
    @Override
    public BeamMeetings.Status combining(WeaponHeadBlockEntity head) {
        Level level = head.getLevel();

        if (level == null)
            return BeamMeetings.Status.NONE;
        long at = head.getBlockPos().asLong();

        return level == Minecraft.getInstance().level
            ? CombinedBeams.status(level, at)
            : scene(level).status(at);
    }

    /** a rifle stopping on the rendered level leaves a fading beam. */
    @Override
    public void stopped(WeaponHeadBlockEntity head) {
        if (!(head instanceof LaserRifleBlockEntity rifle)
            || rifle.getLevel() == null || rifle.getLevel() != Minecraft.getInstance().level)
            return;

        LaserBeam.Last beam = rifle.winding();

        if (beam == null)
            return;
        Run run = RUNS.remove(rifle);
        // The run's front is read at the current partial tick, so the fade starts where the beam
        // was visibly drawn.
        double front = run == null ? beam.reach() : run.front(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));

        if (front < beam.reach())
            beam = new LaserBeam.Last(beam.rifle(), beam.muzzle(), beam.aim(), Math.max(0, front), false, false, beam.power(), beam.age(), beam.halfWidth(), beam.neck());
        // A running beam joins softly, a cut one into its knot.
        Long knot = CUT_KNOT.get(rifle);
        // A running beam joins softly. An uncut one has no join. A cut one joins into the knot it
        // ran into, or else into the current knot of its rifle.
        LaserRifleRenderer.Join join = run != null
            ? LaserRifleRenderer.Join.SOFT
            : !rifle.cut()
            ? LaserRifleRenderer.Join.NONE
            : LaserRifleRenderer.joinInto(knot == null ? CombinedBeams.knotOf(beam.rifle()) : knot, beam.aim(), beam.halfWidth(), beam.power(), 0);

        Fade fade = fade(beam, rifle.getLevel(), rifle, false, swells(rifle), join, LaserRifleRenderer.colours(beam.rifle()));
        FADES.put(beam.rifle(), fade);

        landing(fade);
    }

    /** sparks at a landed beam's end until its fading tail arrives there */
    private static void landing(Fade fade) {
        LaserBeam.Last beam = fade.beam();
        // Nothing is drawn for an unlanded or zero-length beam.
        if (!beam.lands() || beam.reach() <= 0) return;

        Vec3 aim = beam.aim();
        Vec3 end = beam.muzzle().add(aim.scale(beam.reach()));

        if (end.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) > EFFECTS_SEEN * EFFECTS_SEEN)
            return;

        float power = beam.power();
        BeamRenderer.Colours colours = fade.colours();
        int colour = colours.heated(colours.body(), LaserBeam.overcharge(power));
        // Sparks come on ticks 1 to arrives minus 1. For example, reach 30 at speed 6 arrives at
        // 5, which gives sparks on 4 ticks.
        int arrives = Mth.ceil(fade.arrives());

        // Sparks each tick until the tail arrives.
        for (int tick = 1; tick < arrives; tick++)
            Fx.later(tick, () -> ShipBlockFx.sparks(
                end, aim.scale(-1), colour, Fx.count(2 + Math.round(2 * power), 1), 0.14 + 0.04 * power, false
            ));

        BeamFx.cooled(end, aim, arrives, colours, true);
    }

    private void laser(LaserRifleBlockEntity rifle) {
        WeaponCycle.Phase phase = rifle.phase();
        // Forgetting the phase and charge makes the next activation count as fresh.
        if (rifle.getLevel() == null || !phase.active()) {
            SEEN.remove(rifle);
            CHARGED.remove(rifle);
            return;
        }

        LIT.put(rifle, ticks);
        if (phase == WeaponCycle.Phase.FIRING) {
            // Firing again drops the fade this rifle left behind.
            FADES.remove(rifle.getBlockPos().asLong());
            runOn(rifle);
        } else {
            // When not firing, the cut and run state is dropped, so the next beam starts clean.
            CUT_AT.remove(rifle);
            CUT_KNOT.remove(rifle);
            RUNS.remove(rifle);
        }

        // Fresh when the phase just changed within its first tick.
        boolean fresh = SEEN.put(rifle, phase) != phase && rifle.shown() <= 1;
        sound(rifle, phase);

        Vec3 muzzle = rifle.muzzle();
        Vec3 aim = rifle.aim();
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

        // Effects only when the beam, or the muzzle while charging, is in range.
        double length = phase == WeaponCycle.Phase.FIRING ? rifle.reach() : 0;

        if (LaserBeam.nearest(muzzle, aim, length, eye).distanceToSqr(eye) > EFFECTS_SEEN * EFFECTS_SEEN) {
            // The charge is still recorded while out of range, so a crossing into overcharge that
            // happens out of sight does not flash later on approach.
            if (phase == WeaponCycle.Phase.CHARGING)
                CHARGED.put(rifle, rifle.charged());
            else
                CHARGED.remove(rifle);

            return;
        }

        // The dark flag is reset in case a clash left it set.
        Fx.dark(false);
        RandomSource random = Fx.random();

        if (phase == WeaponCycle.Phase.CHARGING)
            charging(rifle, random, muzzle, aim);
        else {
            CHARGED.remove(rifle);
            firing(rifle, random, muzzle, aim, fresh, eye);
        }
    }

    /** keeps a cut rifle's reach, and runs the beam on from there once the cut is gone. */
    private static void runOn(LaserRifleBlockEntity rifle) {
        double reach = rifle.reach();

        if (rifle.cut()) {
            CUT_AT.put(rifle, reach);
            // Knot 0 means none, so no knot is remembered for it.
            long knot = CombinedBeams.knotOf(rifle.getBlockPos().asLong());

            // Remember the knot the cut ran into.
            if (knot != 0)
                CUT_KNOT.put(rifle, knot);
            RUNS.remove(rifle);
            return;
        }

        CUT_KNOT.remove(rifle);
        Double was = CUT_AT.remove(rifle);
        // A run starts only when the reach grew by more than 0.01 since the cut. It starts from
        // the old cut reach, at a speed taken from the gap.
        if (was != null && reach > was + 0.01)
            RUNS.put(rifle, new Run(was, ticks, LaserBeam.tailSpeed(reach - was)));
    }

    /** charge effects: gathering sparks, coil arcs and the overcharge extras. */
    private static void charging(LaserRifleBlockEntity rifle, RandomSource random, Vec3 muzzle, Vec3 aim) {
        float charged = rifle.charged();
        float filled = Math.min(1, charged);
        float over = LaserBeam.overcharge(charged);
        // The charge colour heats at half the overcharge rate of the firing colour.
        int colour = LaserBeam.heated(0x47FFFA, 0.5F * over);

        Vec3 orb = muzzle.add(aim.scale(ORB_AHEAD + ORB_FURTHER * over));

        // The last ticks of the charge gather twice as many sparks.
        boolean last = rifle.shown() > rifle.chargeTicks() - LAST_TICKS;

        // The base count is 1 + 3 × filled + 2 × over before Fx.count, doubled in the last ticks.
        for (int i = Fx.count(1 + Math.round(3 * filled + 2 * over), 1) * (last ? 2 : 1); i > 0; i--) {
            // Directions pointing back along the aim are mirrored across the plane normal to it,
            // so the gather forms only on the muzzle's side of the orb.
            Vec3 way = BeamFx.away(random);

            // Keep this gather away from the direction we are shooting
            if (way.dot(aim) < 0)
                way = way.subtract(aim.scale(2 * way.dot(aim)));

            // Start this one point some distance away from the center and continue from there
            Vec3 from = orb.add(way.scale(GATHER_NEAR + random.nextDouble() * (0.8 + over)));

            // Determine the duration of the current tiny fragment and calculate its movement direction for the remaining duration.
            int life = 8 + random.nextInt(5);

            // each spark crawls in to the orb over its life
            Fx.spark(from, orb.subtract(from).scale(1.0 / life), life, 0.025F + 0.025F * over, colour, 0.9F).gravity(0).drag(1);
        }

        // Arcs from the coils behind the muzzle to the orb.
        if (random.nextFloat() < 0.06F + 0.22F * filled + 0.45F * over) {
            Vec3 side = across(aim, random).scale(COIL_OUT);

            Vec3 coil = muzzle.subtract(aim.scale(COIL_NEAR + random.nextDouble() * COIL_SPAN))
                .add(side);

            ShipBlockFx.arc(
                coil, orb.add(BeamFx.away(random).scale(ORB_AHEAD * 0.3)),
                colour, 2 + random.nextInt(2)
            );
        }

        // A flash once the charge crosses full.
        Float before = CHARGED.put(rifle, charged);
        // The flash fires only on the tick the charge goes from at most 1 to above 1. A rifle
        // first seen already overcharged has no previous value and gets no flash.
        if (before != null && before <= 1 && charged > 1)
            overcharged(random, orb);

        if (over <= 0)
            return;
        aura(random, muzzle, aim, colour, over);

        if (random.nextFloat() < 0.25F * over)
            strike(rifle, random, orb, aim, colour, over);

        if (random.nextFloat() < 0.35F * over)
            ShipBlockFx.arc(
                muzzle.subtract(aim.scale(COG_BACK)).add(across(aim, random).scale(COG_OUT)),
                muzzle.subtract(aim.scale(1.0 + random.nextDouble() * 1.5)).add(across(aim, random).scale(COIL_OUT)),
                colour, 2
            );

        // Charging rumbles follow the rifle's shown ticks, not the shared clock.
        if (rifle.shown() % RUMBLE_EVERY == 0)
            BeamFx.rumble(orb, RUMBLE_NEAR + RUMBLE_NEAR * over, 0.05F + 0.15F * over, 7);
    }

    /** motes drifting around the barrel while overcharged. */
    private static void aura(RandomSource random, Vec3 muzzle, Vec3 aim, int colour, float over) {
        for (int i = Fx.count(Math.round(1 + 3 * over), 1); i > 0; i--) {
            Vec3 side = across(aim, random);

            Vec3 from = muzzle.subtract(aim.scale(random.nextDouble() * 3))
                .add(side.scale(AURA_OUT + random.nextDouble() * 0.3));

            // The aim crossed with the outward side is tangent to the barrel, so motes circle it
            // while rising slightly.
            Vec3 drift = aim.cross(side).normalize().scale(0.04 + random.nextDouble() * 0.04)
                .add(0, 0.015, 0);

            Fx.mote(from, drift, 14 + random.nextInt(10), 0.05F + 0.03F * over, colour, 0.85F).gravity(0).drag(0.96F);
        }
    }

    /** flashes and a spark burst when the charge passes full. */
    private static void overcharged(RandomSource random, Vec3 orb) {
        Fx.pulse(() -> orb, null, 0.4F, 2.4F, 12, 0x47FFFA, 0.35F, Fx.Sprite.GLOW);

        Fx.pulse(() -> orb, null, 0.2F, 1.6F, 8, 0xF4FFFF, 0.6F, Fx.Sprite.GLOW);

        for (int i = Fx.count(12, 4); i > 0; i--) {
            Vec3 way = BeamFx.away(random);
            Fx.spark(
                orb.add(way.scale(0.3)), way.scale(0.3 + random.nextDouble() * 0.2),
                6 + random.nextInt(5), 0.04F, 0xF4FFFF, 0.95F
            ).gravity(0).drag(0.85F);
        }

        BeamFx.rumble(orb, RUMBLE_FAR, 0.3F, 8);
    }

    /** a discharge off the focus, a wall it reaches gets sparks, the air a short jag otherwise. */
    private static void strike(
        LaserRifleBlockEntity rifle, RandomSource random,
        Vec3 orb, Vec3 aim, int colour, float over
    ) {
        // The strike leans downward and a little along the aim.
        Vec3 way = BeamFx.away(random).add(0, -0.8, 0)
            .add(aim.scale(0.3)).normalize();

        // Only block colliders stop the strike, and fluids are ignored.
        BlockHitResult hit = rifle.getLevel().clip(new ClipContext(
            orb, orb.add(way.scale(STRIKE_REACH + 1.5 * over)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()
        ));

        if (hit.getType() != HitResult.Type.BLOCK) {
            ShipBlockFx.arc(
                orb, orb.add(BeamFx.away(random).scale(1.2 + random.nextDouble() * (1 + over))),
                0xF4FFFF, 2
            );

            return;
        }

        ShipBlockFx.arc(orb, hit.getLocation(), 0xF4FFFF, 3);

        ShipBlockFx.sparks(
            hit.getLocation(), Vec3.atLowerCornerOf(hit.getDirection().getNormal()),
            colour, Fx.count(5, 2), 0.1, false
        );
    }

    /**
     * Firing effects: the opening burst, muzzle arcs, the overcharge aura,
     * burns along the beam and its landing.
     */
    private static void firing(
        LaserRifleBlockEntity rifle, RandomSource random, Vec3 muzzle,
        Vec3 aim, boolean fresh, Vec3 eye
    ) {
        float power = rifle.power();
        float over = LaserBeam.overcharge(power);
        int colour = LaserBeam.heated(0x47FFFA, over);

        // Muzzle effects need the muzzle itself within range, not just the nearest point of the
        // beam.
        boolean close = muzzle.distanceToSqr(eye) <= EFFECTS_SEEN * EFFECTS_SEEN;

        // One opening burst when the beam is fresh.
        if (fresh && close) {
            // Bursts are counted only when close.
            bursts++;
            BeamFx.opened(muzzle, aim, LaserRifleRenderer.colours(rifle.getBlockPos().asLong()), power, 1);
        }

        // Arcs from the coils to the muzzle.
        if (close && random.nextFloat() < 0.15F + 0.2F * over) {
            Vec3 side = across(aim, random).scale(COIL_OUT);

            ShipBlockFx.arc(
                muzzle.subtract(aim.scale(COIL_NEAR + random.nextDouble() * COIL_SPAN)).add(side),
                muzzle, colour, 2
            );
        }

        // Overcharge keeps its aura while firing.
        if (close && over > 0)
            aura(random, muzzle, aim, LaserBeam.heated(0x47FFFA, 0.5F * over), over);

        double reach = reached(rifle, 0); // a running beam burns only as far as it reached, and lands once done.
        // A running beam is treated as not landed until its run is done.
        View view = new View(
            rifle.getLevel(), muzzle, aim, rifle.up(), reach,
            rifle.shape(), power, rifle.lands() && !running(rifle), rifle.impact(),
            rifle.blastRadius(), rifle.shown()
        );

        // Burns come every third tick of age.
        if (reach > 0 && view.age() % BURN_EVERY == 0)
            burning(view, colour, eye);

        if (reach > 0 && view.lands())
            BeamFx.landing(view.end(), aim, LaserRifleRenderer.colours(rifle.getBlockPos().asLong()), power, view.blast(), view.age(), true);
    }

    /**
     * Sparks and smoke on the living entities the beam touches, within
     * sight of the eye.
     */
    private static void burning(View view, int colour, Vec3 eye) {
        Vec3 from = view.from();
        Vec3 aim = view.aim();
        double reach = view.reach();
        double half = view.shape().halfWidth();

        LaserBeam.Span seen = LaserBeam.within(from, aim, reach, eye, EFFECTS_SEEN);
        if (seen.empty() || view.level() == null)
            return;

        // The boxes overlap, so the linked set keeps each entity once, in the order found.
        Set<LivingEntity> near = new LinkedHashSet<>();
        // The boxes are widened by the half width plus 1. The exact shape test comes below.
        for (AABB box : LaserBeam.boxes(from, aim, seen.start(), seen.end(), half + 1))
            near.addAll(view.level().getEntitiesOfClass(LivingEntity.class, box, WeaponClient::burns));

        for (LivingEntity living : near) {
            AABB body = living.getBoundingBox();

            if (!LaserBeam.hits(from, aim, view.up(), reach, view.shape(), body))
                continue;

            // Sparks where the beam's line passes nearest the body's middle.
            Vec3 middle = body.getCenter();
            ShipBlockFx.sparks(
                LaserBeam.nearest(from, aim, reach, middle), aim.scale(-1),
                colour, Fx.count(4, 2), 0.16, false
            );

            Fx.smoke(
                new Vec3(middle.x, body.maxY - 0.2, middle.z),
                new Vec3(0, 0.05, 0), 26, 0.22F, SMOKE_SHADE, 0.3F
            ).rise(0.002F);
        }
    }

    /**
     * Effects of every drawn knot: clash sparks where beams meet, burns and
     * landing along a combined beam.
     */
    private static void combined(Level level) {
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        RandomSource random = Fx.random();

        for (CombinedBeams.Seen seen : CombinedBeams.knots(level)) {
            CombinedBeamsPayload.Knot knot = seen.knot();
            if (CombinedBeams.age(seen, 0) <= 0 || ShoulderBeamsClient.ownPair(level, knot))
                continue;
            Vec3 point = knot.point();
            Vec3 aim = knot.aim();
            float pull = knot.pull();
            float over = LaserBeam.overcharge(pull);
            BeamRenderer.Colours colours = knot.combined() ? LaserRifleRenderer.colours(knot) : LaserRifleRenderer.flareColours(knot);
            int colour = colours.heated(colours.body(), over);

            boolean close = point.distanceToSqr(eye) <= EFFECTS_SEEN * EFFECTS_SEEN;

            // Uncombined knots only clash, and only when near the eye.
            if (!knot.combined()) {
                if (close) {
                    Fx.dark(colours.dark());
                    clash(knot, point, colour, colours.hot(), random);
                    Fx.dark(false);
                }
                continue;
            }

            float age = CombinedBeams.beamAge(seen, 0);
            // Effects wait for the combined beam to have grown in.
            if (age < 4)
                continue;

            double length = knot.length();
            if (LaserBeam.nearest(point, aim, length, eye).distanceToSqr(eye) > EFFECTS_SEEN * EFFECTS_SEEN)
                continue;

            // A combined beam has no rifle, so its up is fixed to world up.
            View view = new View(
                level, point, aim, UP, length, LaserBeam.Shape.combined(knot.neck(), knot.halfWidth()),
                pull, knot.lands(), point.add(aim.scale(length)), knot.blast(), (int) age
            );

            if (view.age() % BURN_EVERY == 0)
                burning(view, colour, eye);

            if (view.lands())
                BeamFx.landing(view.end(), aim, LaserRifleRenderer.colours(knot), pull, view.blast(), view.age(), true);
        }
    }

    /** sparks, embers, smoke and flashes where beams clash. */
    private static void clash(CombinedBeamsPayload.Knot knot, Vec3 point, int colour, int hot, RandomSource random) {
        float pull = knot.pull();
        // The overcharge is floored at 0.4, so a weak clash still shows.
        float over = Math.max(0.4F, LaserBeam.overcharge(pull));

        // A stopped knot clashes smaller.
        float scale = knot.kind() == BeamMeetings.Kind.STOPPED ? 0.6F : 1;

        // Sparks start out on half the knot's radius.
        double out = knot.radius() * 0.5;
        // Only a nonzero aim can be normalised for the onward lean.
        boolean pushed = knot.overpowered() && knot.aim().lengthSqr() > 1e-6;
        Vec3 onward = pushed ? knot.aim().normalize() : Vec3.ZERO;

        // A pushed knot throws more sparks, leaning onward.
        for (int i = Fx.count(Math.round((4 + 2 * pull) * scale * (pushed ? 1.5F : 1)), 2); i > 0; i--) {
            Vec3 way = pushed
                ? BeamFx.away(random).add(onward.scale(1.4)).normalize()
                : BeamFx.away(random);

            Fx.spark(
                point.add(way.scale(out)), way.scale(0.25 + random.nextDouble() * 0.35),
                6 + random.nextInt(6), 0.04F + 0.02F * over,
                random.nextInt(2) == 0 ? hot : colour, 0.95F
            ).gravity(0.02F).drag(0.9F);
        }

        // Falling embers.
        if (random.nextFloat() < 0.6F * scale) {
            Vec3 way = BeamFx.away(random).add(0, 0.6, 0).normalize();
            Fx.mote(
                point, way.scale(0.12 + random.nextDouble() * 0.2),
                20 + random.nextInt(16), 0.08F + 0.03F * over,
                EMBER_COLOUR, 1
            ).gravity(0.045F).drag(0.97F).settle();
        }

        // Smoke with a molten glow.
        if (random.nextInt(2) == 0) {
            Vec3 drift = new Vec3(
                (random.nextDouble() - 0.5) * 0.03, 0.04 + random.nextDouble() * 0.04,
                (random.nextDouble() - 0.5) * 0.03
            );
            Fx.smoke(
                point.add(BeamFx.away(random).scale(out + 0.2)), drift,
                30 + random.nextInt(20), (0.3F + 0.06F * pull) * scale,
                SMOKE_SHADE, 0.35F
            ).rise(0.0025F).glow(MELT_GLOW, 0.3F);
        }

        // Flashes every few ticks, with an onward one when pushed.
        if (ticks % CLASH_FLASH_EVERY == 0) {
            // The heart is capped at 4 and the wide flash at 5. For example, pull 2 gives 2.6 and
            // 3.6.
            float heart = Math.min(1.6F + 0.5F * pull, 4) * scale;
            float wide = Math.min(2.4F + 0.6F * pull, 5) * scale;

            Fx.pulse(() -> BeamFx.towardEye(point, heart), null, 0.4F, heart, 8, hot, 0.8F, Fx.Sprite.GLOW);
            Fx.pulse(() -> BeamFx.towardEye(point, wide), null, 0.2F, wide, 10, colour, 0.45F, Fx.Sprite.GLOW);

            if (pushed)
                Fx.pulse(() -> point, onward.toVector3f(), 0.3F, wide * 0.8F, 10, colour, 0.5F, Fx.Sprite.GLOW);
        }

        // Knot rumbles follow the shared tick clock.
        if (ticks % RUMBLE_EVERY == 0)
            BeamFx.rumble(point, RUMBLE_NEAR + RUMBLE_NEAR * over, (0.05F + 0.15F * over) * scale, 7);

    }

    private static boolean burns(LivingEntity living) {
        // Dead entities and spectators never burn. Players burn only when the config allows it and
        // they are not in creative.
        if (!living.isAlive() || living.isSpectator())
            return false;

        return !(living instanceof Player player)
            || GLConfig.SERVER.weapons().hurtPlayers()
            && !player.isCreative();
    }

    private static Vec3 across(Vec3 aim, RandomSource random) {
        // The helper axis switches when the aim is near vertical, so the cross product cannot
        // vanish.
        Vec3 up = Math.abs(aim.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 first = aim.cross(up).normalize();
        Vec3 second = aim.cross(first).normalize();
        double turn = random.nextDouble() * Math.PI * 2;

        // Two unit axes normal to the aim and to each other give a unit vector at a random turn
        // around the aim.
        return first.scale(Math.cos(turn)).add(second.scale(Math.sin(turn)));
    }

    /**
     * One looped hum per knot family, re aimed every tick, a continuing
     * knot taking over its predecessor's hum, hums of vanished knots wound
     * down.
     */
    private static void hums(Level level, SoundManager manager) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ending hums are dropped once stopped, or once inactive past their due beat.
        HUMS_ENDING.removeIf(hum -> hum.isStopped() || !manager.isActive(hum) && hum.due(beats));
        if (muted(minecraft)) {
            // Muted ends every hum at once.
            HUMS.values().forEach(BeamSound::end);
            HUMS_ENDING.forEach(BeamSound::end);
            HUMS.clear();
            HUMS_ENDING.clear();
            return;
        }

        Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();
        Map<Long, BeamSound> kept = new HashMap<>();

        for (CombinedBeams.Seen seen : CombinedBeams.knots(level)) {
            CombinedBeamsPayload.Knot knot = seen.knot();
            // Stopped knots don't hum.
            if (knot.kind() == BeamMeetings.Kind.STOPPED || ShoulderBeamsClient.ownPair(level, knot))
                continue;
            // Each live knot takes its hum out of HUMS, so whatever is left afterwards belongs to
            // knots that are gone.
            BeamSound hum = HUMS.remove(knot.family());
            // A knot continuing another takes over its hum.
            if (hum == null && knot.continues() != 0)
                hum = HUMS.remove(knot.continues());
            // A stopped hum, or one inactive past due, is not carried on.
            if (hum != null && (hum.isStopped() || !manager.isActive(hum) && hum.due(beats)))
                hum = null;
            if (hum == null) {
                // HUMS shrinks as hums are taken out, so kept is added to stay within the loop
                // cap. A new hum needs an aged knot within 32 blocks.
                if (CombinedBeams.age(seen, 0) <= 0 || loops() + kept.size() >= SOUNDING || eye.distanceToSqr(knot.point()) > 32 * 32)
                    continue;

                Vec3 point = knot.point();
                // The position is taken once, and heard() moves the hum afterwards.
                hum = new BeamSound(
                    GLSounds.LASER_BEAM.get(), SoundSource.BLOCKS, () -> point,
                    humVolume(knot), humPitch(knot), beats
                );
                manager.play(hum);
            }
            hum.heard(knot.point(), humVolume(knot), humPitch(knot));
            kept.put(knot.family(), hum);
        }

        // Hums whose knot is gone wind down.
        for (BeamSound gone : HUMS.values()) {
            gone.windDown();
            HUMS_ENDING.add(gone);
        }
        HUMS.clear();
        HUMS.putAll(kept);
    }

    private static float humVolume(CombinedBeamsPayload.Knot knot) {
        // The volume runs from 0.75 up to 1 with the overcharge.
        return Math.min(1, 0.75F + 0.25F * LaserBeam.overcharge(knot.pull()));
    }

    private static float humPitch(CombinedBeamsPayload.Knot knot) {
        float pull = LaserBeam.overcharge(knot.pull());

        // For example, an overcharge of 1 gives 0.7 when combined, and 0.56 for a clash.
        return (1.1F - 0.4F * pull) * (knot.combined() ? 1 : 0.8F);
    }

    private static int loops() {
        return SOUNDS.size() + HUMS.size() + HUMS_ENDING.size();
    }

    private static void sound(LaserRifleBlockEntity rifle, WeaponCycle.Phase phase) {
        Minecraft minecraft = Minecraft.getInstance();
        LaserSound playing = SOUNDS.get(rifle);

        if (muted(minecraft)) {
            // Muted ends the loop.
            if (playing != null)
                playing.end();
            SOUNDS.remove(rifle);
            return;
        }

        // Keep a loop that still plays this phase.
        if (playing != null && playing.phase() == phase && !playing.isStopped() && !playing.winding() && (minecraft.getSoundManager().isActive(playing) || !playing.due(beats))) {
            playing.heard();
            return;
        }
        SOUNDS.remove(rifle);

        // Over the cap or beyond 32 blocks, the rifle gets no loop now and tries again on its next
        // call.
        if (loops() >= SOUNDING || minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(rifle.muzzle()) > 32 * 32)
            return;

        playing = new LaserSound(rifle, phase, beats);
        SOUNDS.put(rifle, playing);
        minecraft.getSoundManager().play(playing);
        playing.heard();
    }

    /** either the block or the master volume at zero. */
    private static boolean muted(Minecraft minecraft) {
        return minecraft.options.getSoundSourceVolume(SoundSource.BLOCKS) <= 0 || minecraft.options.getSoundSourceVolume(SoundSource.MASTER) <= 0;
    }

    public record Fade(
        LaserBeam.Last beam, Level level, long at, float speed, float seen,
        @Nullable LaserRifleBlockEntity rifle, boolean swells, LaserRifleRenderer.Join join, BeamRenderer.Colours colours
    ) {
        /** ticks since the fade began, held while the world is frozen */
        public float since(float partialTick) {
            // The fade starts at zero one tick after it was stamped, and it never goes negative.
            // For example, at 100, ticks 102 and partial 0.5 give 1.5. Ticks stop while frozen, so
            // the fade holds still.
            return Math.max(0, ticks - at - 1 + partialTick);
        }

        public float arrives() {
            // This is the number of ticks the tail takes to cover the whole reach.
            return (float) beam.reach() / speed;
        }

        /** a landed beam within sight, it cools a little longer than one that faded in midair. */
        public boolean lands() {
            // The beam counts as landed only if its end lies within the seen length.
            return beam.lands() && beam.reach() <= seen + 0.01;
        }

        public boolean over() {
            // The fade is over once its tail has passed the seen length, plus five ticks for a
            // landed beam to cool, plus one tick of margin. For example, seen 60 at speed 6 gives
            // 10 ticks, 15 when landed, so it ends once since exceeds 16.
            return since(0) > seen / speed + (lands() ? 5 : 0) + 1;
        }

        @Nullable
        public LaserRifleBlockEntity rifle() {
            return rifle;
        }
    }

    /** a beam running out from its old cut to its grown reach. */
    private record Run(double from, long at, double speed) {
        double front(float partialTick) {
            // Unlike Fade, there is no one-tick delay here. For example, a run from 10 at speed 4,
            // started 2 ticks ago, has its front at 18.
            return from + speed * Math.max(0, ticks - at + partialTick);
        }
    }
}
