package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.fx.CombinedBeams;
import io.github.priteto.createlanterns.client.fx.FarBeams;
import io.github.priteto.createlanterns.client.fx.ShoulderBeamsClient;
import io.github.priteto.createlanterns.client.fx.WeaponClient;
import io.github.priteto.createlanterns.config.WeaponSettings;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.network.FarBeamsPayload;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.laser.BeamIds;
import io.github.priteto.createlanterns.weapon.laser.BeamLights;
import io.github.priteto.createlanterns.weapon.laser.BeamMeeting;
import io.github.priteto.createlanterns.weapon.laser.BeamMeetings;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Draws the laser rifles' beams: near rifles, far beams, fading beams, combined beams and meeting
 * flares in the world, and the same for a scene drawn under its own view.
 *
 * @see BeamRenderer
 */
public final class LaserRifleRenderer {

    /**
     * Beams farther than this from the eye are not drawn.
     */
    public static final double VIEW_DISTANCE = 256.0;

    public static final double SCENE_REACH = 32.0;

    public static final float DRAIN_TICKS = 4.0f;

    /** Ticks for a landed beam's end spot to fade once the winding tail reaches it. */
    public static final float SPOT_FADE_TICKS = 5.0f;

    /** Ticks over which a winding shot's ramp grows to full. */
    public static final float OPEN_TICKS = 4.0f;

    /** The block centre the facing turn pivots about. */
    private static final float CENTRE = 0.5f;

    /** Multiples of the far plane an endless beam is drawn past the eye. */
    private static final float FAR_PLANES = 8.0f;

    /** A quarter turn, in radians. */
    private static final float QUARTER_TURN = (float) Math.PI / 2;

    /** Share of the scene radius past the eye distance where scene fog starts. */
    private static final float SCENE_CLEAR = 1.0f / 3.0f;

    /** Further share of the scene radius over which scene fog reaches its end. */
    private static final float SCENE_FADE = 0.5f;

    /** Flare size per unit of knot radius. */
    private static final float FLARE_SHARE = 1.15f;

    /** The smallest flare size before breathing. */
    private static final float FLARE_LEAST = 0.45f;

    /** The largest flare size before breathing. */
    private static final float FLARE_MOST = 3.5f;

    /** Flare scale for a stopped meeting. */
    private static final float STOPPED_SHARE = 0.6f;

    /** Flare scale for an overpowered meeting. */
    private static final float OVERPOWERED_SHARE = 1.25f;

    /** How the flare grows in, ticks. */
    private static final float FLARE_GROW_TICKS = 3.0f;

    /** How much of the feeding beam's outer radius runs on past a combined join, by alignment. */
    private static final float RUN_ON = 1.0f;

    /** How close a winding beam's end must lie to an ending knot to count as ending there. */
    private static final float CUT_NEAR = 0.05f;

    /** Multiplier spreading ids into seeds. */
    private static final long SEEDED = 0x9E3779B97F4A7C15L;

    /** Counters from the last world gather. */
    private static final class Scene {

        /**
         * Holds only static counters and is never instantiated.
         */
        private Scene() {
        }

        private static int drawn;
        private static int farDrawn;
        private static int balls;
        private static float mouthWide;
        private static float mouthTall;
        private static float widest;
        private static float tail;
        private static float farTail;
        private static int combined;
        private static int flares;
        private static int endingCombined;
        private static int softEnds;
        private static int softStarts;
        private static float combinedWidest;
        private static float combinedStart;
    }

    /** Counters from the last scene draw. */
    private static final class SceneProbe {

        private SceneProbe() {
        }

        private static int drawn;
        private static int balls;
        private static float mouthWide;
        private static float mouthTall;
        private static float widest;
        private static float tail;
        private static int combined;
        private static int flares;
        private static int endingCombined;
        private static float combinedWidest;
        private static int softEnds;
        private static int softStarts;
        private static float combinedStart;
    }

    /** @return the colours of the beam from {@code source}: its shoulder's for a shoulder beam, else
     * rifle white. */
    public static BeamRenderer.Colours colours(long source) {
        return BeamIds.shoulder(source)
                ? ShoulderBeamsClient.colours(source) : BeamRenderer.Colours.RIFLE;
    }

    /** @return the colours of a shade: its spectrum's when it names one unmixed light, else its own
     * colours, and rifle white when it carries no light. */
    public static BeamRenderer.Colours colours(BeamLights.Shade shade) {
        // Null or zero light means rifle white.
        if (shade == null || shade.light() == 0) {
            return BeamRenderer.Colours.RIFLE;
        }
        // A mixed shade, or a light with no spectrum, falls back to the shade's own colour and
        // dark.
        Spectrum light = shade.mixed() ? null : BeamLights.light(shade.light());
        return light != null ? ShoulderBeamsClient.colours(light) : BeamRenderer.Colours.of(shade.rgb(), shade.dark());
    }

    /** @return the sources' colours mixed. */
    public static BeamRenderer.Colours colours(List<Long> sources) {
        List<BeamRenderer.Colours> all = new ArrayList<>(sources.size());
        for (long source : sources) {
            all.add(colours(source));
        }
        return BeamRenderer.Colours.mix(all);
    }

    /** @return a knot's colours: its shade's when it carries a light, else its sources' mixed when any
     * of them is a shoulder beam, else rifle white. */
    public static BeamRenderer.Colours colours(CombinedBeamsPayload.Knot knot) {
        if (knot.shade().light() != 0) {
            return colours(knot.shade());
        }
        // One shoulder source is enough to mix in all the sources, rifle-white ones included.
        for (long source : knot.sources()) {
            if (BeamIds.shoulder(source)) {
                return colours(knot.sources());
            }
        }
        return BeamRenderer.Colours.RIFLE;
    }

    /** @return a meeting flare's colours: for an overpowered knot, those of the first side that does
     * not go on, else the knot's own. */
    public static BeamRenderer.Colours flareColours(CombinedBeamsPayload.Knot knot) {
        // If every side goes on, the knot's own colours are used. A lightless side from a shoulder
        // takes that shoulder's colours.
        if (knot.overpowered()) {
            for (CombinedBeamsPayload.Side side : knot.sides()) {
                if (!side.goesOn()) {
                    return side.shade().light() == 0 && BeamIds.shoulder(side.id())
                            ? colours(side.id()) : colours(side.shade());
                }
            }
        }
        return colours(knot);
    }

    /**
     * Boxes the array into a list for the list overload.
     */
    private static BeamRenderer.Colours colours(long[] sources) {
        List<Long> all = new ArrayList<>(sources.length);
        for (long source : sources) {
            all.add(source);
        }
        return colours(all);
    }

    /**
     * Near and far shots drawn this frame, combined beams not included.
     */
    public static int drawn() {
        return Scene.drawn;
    }

    /** Shots whose end joins onto another beam this frame. */
    public static int softEnds() {
        return Scene.softEnds;
    }

    /** Shots whose start is joined this frame. */
    public static int softStarts() {
        return Scene.softStarts;
    }

    /** The widest start of a drawn combined beam this frame. */
    public static float combinedStart() {
        return Scene.combinedStart;
    }

    /** Combined beams drawn this frame. */
    public static int combined() {
        return Scene.combined;
    }

    /** Meeting flares drawn this frame. */
    public static int flares() {
        return Scene.flares;
    }

    /** Ending combined shots drawn this frame. */
    public static int endingCombined() {
        return Scene.endingCombined;
    }

    /** The widest drawn combined beam this frame. */
    public static float combinedWidest() {
        return Scene.combinedWidest;
    }

    /** Far shots drawn this frame, fading ones included. */
    public static int farDrawn() {
        return Scene.farDrawn;
    }

    /** Shots showing a ball this frame, far shots included. */
    public static int balls() {
        return Scene.balls;
    }

    public static int sceneDrawn() {
        return SceneProbe.drawn;
    }

    public static int sceneBalls() {
        return SceneProbe.balls;
    }

    /** The widest drawn beam mouth this frame. */
    public static float mouthWide() {
        return Scene.mouthWide;
    }

    /** The tallest drawn beam mouth this frame. */
    public static float mouthTall() {
        return Scene.mouthTall;
    }

    /** The widest drawn beam this frame. */
    public static float widest() {
        return Scene.widest;
    }

    /** The least tail among firing shots this frame; zero when none fired. */
    public static float tail() {
        return Scene.tail;
    }

    /** The least tail among firing far shots this frame; zero when none fired. */
    public static float farTail() {
        return Scene.farTail;
    }

    public static float sceneMouthWide() {
        return SceneProbe.mouthWide;
    }

    public static float sceneMouthTall() {
        return SceneProbe.mouthTall;
    }

    public static float sceneWidest() {
        return SceneProbe.widest;
    }

    public static float sceneTail() {
        return SceneProbe.tail;
    }

    public static int sceneCombined() {
        return SceneProbe.combined;
    }

    public static int sceneFlares() {
        return SceneProbe.flares;
    }

    public static int sceneEndingCombined() {
        return SceneProbe.endingCombined;
    }

    public static float sceneCombinedWidest() {
        return SceneProbe.combinedWidest;
    }

    /**
     * Only shown shots are counted.
     */
    private static int softEnds(List<BeamRenderer.Shot> shots) {
        int ends = 0;
        for (BeamRenderer.Shot shot : shots) {
            if (shot.shows() && shot.ends().joins()) {
                ends++;
            }
        }
        return ends;
    }

    private static int softStarts(List<BeamRenderer.Shot> shots) {
        int starts = 0;
        for (BeamRenderer.Shot shot : shots) {
            if (shot.shows() && shot.ends().joined()) {
                starts++;
            }
        }
        return starts;
    }

    private static int balls(List<BeamRenderer.Shot> shots) {
        int balls = 0;
        for (BeamRenderer.Shot shot : shots) {
            // A ball counts only above 0.005.
            if (shot.ball() > 0.005f) {
                balls++;
            }
        }
        return balls;
    }

    private static float mouthWide(List<BeamRenderer.Shot> shots) {
        float wide = 0f;
        for (BeamRenderer.Shot shot : shots) {
            // Written as a negated comparison so that a NaN tail is skipped too. Only shots whose
            // tail has not left the muzzle and whose start is not joined have a mouth. The mouth
            // is the shell-scaled start width or the glow, whichever is larger.
            if (!shot.shows() || !(shot.tail() <= 0f) || shot.ends().joined()) {
                continue;
            }
            wide = Math.max(wide, Math.max(shot.wideAt(0f) * shot.shell(), shot.glow()));
        }
        return wide;
    }

    private static float mouthTall(List<BeamRenderer.Shot> shots) {
        float tall = 0f;
        for (BeamRenderer.Shot shot : shots) {
            if (!shot.shows() || !(shot.tail() <= 0f) || shot.ends().joined()) {
                continue;
            }
            tall = Math.max(tall, Math.max(shot.tallAt(0f) * shot.shell(), shot.glow()));
        }
        return tall;
    }

    private static float widest(List<BeamRenderer.Shot> shots) {
        float wide = 0f;
        for (BeamRenderer.Shot shot : shots) {
            if (shot.shows()) {
                // Each shot's width is taken at near() minus far() along it.
                wide = Math.max(wide, shot.wideAt(shot.near() - shot.far()));
            }
        }
        return wide;
    }

    private static float tail(List<BeamRenderer.Shot> shots) {
        // Float.MAX_VALUE stands for no firing shot; callers turn it into zero.
        float tail = Float.MAX_VALUE;
        for (BeamRenderer.Shot shot : shots) {
            if (shot.firing()) {
                tail = Math.min(tail, shot.tail());
            }
        }
        return tail;
    }

    /**
     * @return the frame to draw: near and far shots and near and far meeting flares, all empty when
     *     there is no level
     */
    public static BeamRenderer.Frame gather(Camera camera, float partialTick) {
        // Every counter is reset before the level check, so a frame with no level reports zeros
        // rather than the last frame's values.
        ClientLevel level = Minecraft.getInstance().level;
        Scene.drawn = 0;
        Scene.farDrawn = 0;
        Scene.balls = 0;
        Scene.mouthWide = 0f;
        Scene.mouthTall = 0f;
        Scene.widest = 0f;
        Scene.tail = 0f;
        Scene.farTail = 0f;
        SceneProbe.drawn = 0;
        SceneProbe.balls = 0;
        SceneProbe.mouthWide = 0f;
        SceneProbe.mouthTall = 0f;
        SceneProbe.widest = 0f;
        SceneProbe.tail = 0f;
        Scene.combined = 0;
        Scene.flares = 0;
        Scene.endingCombined = 0;
        Scene.combinedWidest = 0f;
        Scene.softEnds = 0;
        Scene.softStarts = 0;
        Scene.combinedStart = 0f;
        List<BeamRenderer.Shot> rifles = new ArrayList<>();
        List<BeamRenderer.Shot> fars = new ArrayList<>();
        List<BeamRenderer.Flare> nearFlares = new ArrayList<>();
        List<BeamRenderer.Flare> farFlares = new ArrayList<>();
        // The frame wraps the lists themselves, so everything added below reaches it; with no
        // level it is returned empty.
        BeamRenderer.Frame frame = new BeamRenderer.Frame(rifles, fars, nearFlares, farFlares);
        if (level == null) {
            return frame;
        }
        Vec3 eye = camera.getPosition();
        // Positions of rifles loaded here; a far beam or far fade from such a rifle, or from any
        // rifle block present in the level, is skipped so it is not drawn twice.
        Set<Long> near = new HashSet<>();
        for (LaserRifleBlockEntity rifle : WeaponClient.lasers(level)) {
            near.add(rifle.getBlockPos().asLong());
            @Nullable BeamRenderer.Shot shot = shot(rifle, eye, partialTick);
            if (shot != null) {
                rifles.add(shot);
            }
        }
        for (WeaponClient.Fade fade : WeaponClient.fades(level)) {
            @Nullable BeamRenderer.Shot shot = shot(fade, eye, partialTick);
            if (shot != null) {
                rifles.add(shot);
            }
        }
        for (FarBeams.Far far : FarBeams.beams(level)) {
            long id = far.beam().rifle();
            if (near.contains(id)
                    || level.getBlockEntity(BlockPos.of(id)) instanceof LaserRifleBlockEntity) {
                continue;
            }
            // The beam counts as cut when its knot reports a finite cut length.
            @Nullable BeamRenderer.Shot shot = shot(far, Double.isFinite(CombinedBeams.cut(level, id)), eye, partialTick);
            if (shot != null) {
                fars.add(shot);
            }
        }
        for (WeaponClient.Fade fade : FarBeams.fades(level)) {
            long id = fade.beam().rifle();
            if (near.contains(id) || level.getBlockEntity(BlockPos.of(id)) instanceof LaserRifleBlockEntity) {
                continue;
            }
            @Nullable BeamRenderer.Shot shot = shot(fade, eye, partialTick);
            if (shot != null) {
                fars.add(shot);
            }
        }
        Scene.drawn = rifles.size() + fars.size();
        Scene.farDrawn = fars.size();
        Scene.balls = balls(rifles) + balls(fars);
        Scene.mouthWide = Math.max(mouthWide(rifles), mouthWide(fars));
        Scene.mouthTall = Math.max(mouthTall(rifles), mouthTall(fars));
        Scene.widest = Math.max(widest(rifles), widest(fars));
        Scene.farTail = tail(fars);
        // The overall tail is taken while farTail still holds the no-shot sentinel, so the
        // sentinel must only be cleared afterwards; clearing it first would make the minimum zero
        // whenever no far shot fired.
        Scene.tail = Math.min(tail(rifles), Scene.farTail);
        if (Scene.farTail == Float.MAX_VALUE) {
            Scene.farTail = 0f;
        }
        if (Scene.tail == Float.MAX_VALUE) {
            Scene.tail = 0f;
        }
        // Combined beams are gathered after the counters above, so Scene.drawn and its kin leave
        // combined shots out. The soft end and start counts below run afterwards, so they include
        // them.
        combined(level, eye, partialTick, rifles, fars, nearFlares, farFlares);
        Scene.softEnds = softEnds(rifles) + softEnds(fars);
        Scene.softStarts = softStarts(rifles) + softStarts(fars);
        return frame;
    }

    /** Adds the combined beams and meeting flares within view distance, live knots first, then the
     * ending ones; knots of the player's own shoulder pair are skipped. */
    private static void combined(ClientLevel level, Vec3 eye, float partialTick,
            List<BeamRenderer.Shot> rifles, List<BeamRenderer.Shot> fars,
            List<BeamRenderer.Flare> nearFlares, List<BeamRenderer.Flare> farFlares) {
        // Squared, to compare with distanceToSqr: 256 * 256 = 65536.
        double viewDistanceSqr = VIEW_DISTANCE * VIEW_DISTANCE;
        for (CombinedBeams.Seen seen : CombinedBeams.knots(level)) {
            CombinedBeamsPayload.Knot knot = seen.knot();
            if (ShoulderBeamsClient.ownPair(level, knot)) {
                continue;
            }
            boolean close = CombinedBeams.near(level, knot);
            Vec3 apex = seen.point(partialTick);
            if (knot.combined()) {
                Vec3 aim = seen.aim(partialTick);
                double length = seen.length(partialTick);
                // A combined beam is culled by the point along its length nearest the eye, not by
                // its apex.
                if (LaserBeam.nearest(apex, aim, length, eye).distanceToSqr(eye) > viewDistanceSqr) {
                    continue;
                }
                // A feeds value of zero means the knot feeds no other knot.
                Join join = knot.feeds() == 0L ? Join.NONE
                        : joinInto(knot.feeds(), aim, knot.halfWidth(), knot.pull(), partialTick);
                BeamRenderer.Shot shot = combinedShot(knot, apex,
                        aim, drawnTo(apex, aim, length, knot.endless(), eye), CombinedBeams.beamAge(seen, partialTick),
                        join, hottest(level, knot), eye);
                if (shot.shows()) {
                    Scene.combined++;
                    Scene.combinedWidest = Math.max(Scene.combinedWidest, shot.wideAt(shot.near() - shot.far()));
                    Scene.combinedStart = Math.max(Scene.combinedStart, shot.wideAt(0f) * shot.shell());
                    (close ? rifles : fars).add(shot);
                }
            } else {
                if (apex.distanceToSqr(eye) > viewDistanceSqr) {
                    continue;
                }
                float fresh = CombinedBeams.age(seen, partialTick);
                float size = grown(knot, fresh);
                if (size <= 0.01f) {
                    continue;
                }
                Scene.flares++;
                (close ? nearFlares : farFlares).add(flare(knot, apex, eye, size, fresh));
            }
        }
        // ending knots: a combined one winds its beam back, a flare shrinks away
        for (CombinedBeams.Ending ending : CombinedBeams.ending(level)) {
            CombinedBeamsPayload.Knot knot = ending.knot();
            if (ShoulderBeamsClient.ownPair(level, knot)) {
                continue;
            }
            WeaponClient.Fade fade = ending.fade();
            // An ending knot whose fade is over draws no beam, but its flare can still shrink away
            // below.
            if (fade != null && !fade.over()) {
                BeamRenderer.Shot shot = shot(fade, knot.blast(), eye, partialTick);
                if (shot != null) {
                    Scene.endingCombined++;
                    (ending.remote() ? fars : rifles).add(shot);
                }
            }
            float shrink = ending.shrink(partialTick);
            float alive = ending.age(partialTick);
            // Negated comparisons, so a NaN shrink or distance draws no flare.
            if (!knot.combined() && !(shrink <= 0f)
                    && !(ending.point().distanceToSqr(eye) > viewDistanceSqr)) {
                (ending.remote() ? farFlares : nearFlares).add(flare(
                        knot, ending.point(), eye, size(knot, alive) * shrink, alive));
            }
        }
    }

    /**
     * The shot for a combined beam running on from a knot.
     */
    private static BeamRenderer.Shot combinedShot(CombinedBeamsPayload.Knot knot, Vec3 apex, Vec3 aim,
            double length, float beamAge, Join join, float hottest, Vec3 eye) {
        // The knot's pull serves as both charge and power, and the family spreads into the seed.
        BeamRenderer.Shot shot = BeamRenderer.build(BeamRenderer.pose(apex, aim, eye), null, true, beamAge,
                knot.pull(), knot.pull(), length, knot.lands(), knot.family() * SEEDED,
                knot.blast(), 0, beamAge, 0f, 0f, 1f, knot.halfWidth(), knot.neck(), hottest, false, join,
                colours(knot), true);

        return shot;
    }

    /** The highest power among the knot's firing sources; sources not loaded here are read from FarBeams. */
    private static float hottest(ClientLevel level, CombinedBeamsPayload.Knot knot) {
        // A loaded rifle adds its power only while firing. A source that is not a rifle block here
        // is read from the far beam records instead.
        float hottest = 0f;
        for (long source : knot.sources()) {
            if (level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity rifle) {
                if (rifle.phase() == WeaponCycle.Phase.FIRING) {
                    hottest = Math.max(hottest, rifle.power());
                }
            } else {
                hottest = Math.max(hottest, FarBeams.power(source));
            }
        }
        return hottest;
    }

    /** The flare's current size, eased in over {@link #FLARE_GROW_TICKS}. */
    private static float grown(CombinedBeamsPayload.Knot knot, float fresh) {
        // The growth factor reaches Ease.outBack(1) after FLARE_GROW_TICKS; for example, it is
        // Ease.outBack(0.5) at 1.5 ticks.
        return size(knot, fresh) * Ease.outBack(Math.min(1f, fresh / FLARE_GROW_TICKS));
    }

    /** The flare's size: the knot radius scaled and clamped, breathing with age, larger when
     * overpowered and smaller when stopped. */
    private static float size(CombinedBeamsPayload.Knot knot, float alive) {
        // For example, a knot radius of 2 gives 2.3; a radius of 0.2 gives 0.23, which the clamp
        // lifts to 0.45. Breathing then swings the size by 12 percent either way.
        float flat = Mth.clamp(FLARE_SHARE * knot.radius(), FLARE_LEAST, FLARE_MOST);
        float scale = flat * (1f + 0.12f * Mth.sin(alive * 0.9f));
        // Overpowered is checked first, so an overpowered knot is enlarged even when its kind is
        // STOPPED.
        if (knot.overpowered()) {
            return scale * OVERPOWERED_SHARE;
        }
        return knot.kind() == BeamMeetings.Kind.STOPPED ? scale * STOPPED_SHARE : scale;
    }

    /** The meeting flare, at least a fixed strength and brighter when overpowered. */
    private static BeamRenderer.Flare flare(CombinedBeamsPayload.Knot knot, Vec3 apex, Vec3 eye,
            float size, float alive) {
        // An overpowered flare is never dimmer than 0.85 and any other never dimmer than 0.60; the
        // knot's overcharge can raise it above these floors.
        float bright = Math.max(knot.overpowered() ? 0.85f : 0.60f, LaserBeam.overcharge(knot.pull()));
        return BeamRenderer.flare(apex, eye, size, bright, alive, knot.family() * SEEDED, flareColours(knot), true);
    }

    public static void scene(List<LaserRifleBlockEntity> rifles, BeamMeetings.Result result,
            List<SceneKnot> knots, Matrix4f pose, Vec3 center, float radius, float partialTick) {
        SceneProbe.drawn = 0;
        SceneProbe.balls = 0;
        SceneProbe.mouthWide = 0f;
        SceneProbe.mouthTall = 0f;
        SceneProbe.widest = 0f;
        SceneProbe.tail = 0f;
        SceneProbe.combined = 0;
        SceneProbe.flares = 0;
        SceneProbe.endingCombined = 0;
        SceneProbe.combinedWidest = 0f;
        SceneProbe.combinedStart = 0f;
        SceneProbe.softEnds = 0;
        SceneProbe.softStarts = 0;
        // The pose is inverted to map the view's forward, left and up axes back into model space.
        // Up maps from negative y.
        Matrix4f model = new Matrix4f(pose).invert();
        Vector3f toward = model.transformDirection(new Vector3f(0f, 0f, 1f)).normalize();
        Vector3f left = model.transformDirection(new Vector3f(-1f, 0f, 0f)).normalize();
        Vector3f up = model.transformDirection(new Vector3f(0f, -1f, 0f)).normalize();
        // place the eye just outside the scene's radius, looking in
        float away = radius + 1f;
        Vec3 eye = center.add(toward.x() * away, toward.y() * away, toward.z() * away);
        List<BeamRenderer.Shot> shots = new ArrayList<>();
        WeaponSettings.Laser settings = GLConfig.SERVER.weapons().laser();
        // Knots sharing a family overwrite one another, so the last one listed wins.
        Map<Long, CombinedBeamsPayload.Knot> byFamily = new HashMap<>();
        for (SceneKnot meeting : knots) {
            byFamily.put(meeting.knot().family(), meeting.knot());
        }
        for (LaserRifleBlockEntity rifle : rifles) {
            WeaponCycle.Phase phase = rifle.phase();
            BlockPos mouth = rifle.getBlockPos();
            // Shots in the scene are posed relative to the eye; the same matrix serves as both
            // pose and barrel.
            Matrix4f frame = turn(new Matrix4f().translate(
                    (float) (mouth.getX() - eye.x), (float) (mouth.getY() - eye.y),
                    (float) (mouth.getZ() - eye.z)), rifle.facing());
            BeamRenderer.Colours beam = colours(mouth.asLong());
            if (phase.active()) {
                // Only a firing rifle is looked up for a cut; a charging one never joins a knot.
                BeamMeetings.Cut cut = phase == WeaponCycle.Phase.FIRING ? result.cut(mouth.asLong()) : null;
                Join join = cut == null ? Join.NONE
                        : join(result.meetings().get(cut.knot()), rifle.aim(), rifle.halfWidth(), rifle.power());
                shots.add(BeamRenderer.build(frame, frame, phase == WeaponCycle.Phase.FIRING,
                        rifle.shown() + partialTick, rifle.charged(partialTick), rifle.power(),
                        cut == null ? rifle.reach() : cut.length(), cut == null && rifle.lands(),
                        mouth.asLong() * SEEDED, rifle.blastRadius(), rifle.chargeTicks(),
                        WeaponClient.swells(rifle), join, beam, true));
            }
            LaserBeam.Last wound = rifle.winding();
            // A wound beam is drawn only while the rifle is not firing.
            if (wound != null && phase != WeaponCycle.Phase.FIRING) {
                float length = (float) wound.reach();
                @Nullable CombinedBeamsPayload.Knot into = endedAt(knots, wound);
                Join join = into == null ? Join.NONE
                        : join(into.combined(), into.aim(), into.halfWidth(), into.pull(), wound.aim(),
                        wound.halfWidth(), wound.power(), colours(into));
                BeamRenderer.Shot shot = winding(frame, frame, wound, wound.reach(),
                        Math.max(0f, rifle.windingFor() - 1 + partialTick),
                        (float) LaserBeam.tailSpeed(length), length,
                        LaserBeam.blastRadius(settings.blastRadius(), wound.power()),
                        rifle.chargeTicks(), WeaponClient.swells(rifle), join, beam);
                if (shot != null) {
                    shots.add(shot);
                }
            }
        }
        SceneProbe.drawn = shots.size();
        SceneProbe.balls = balls(shots);
        SceneProbe.mouthWide = mouthWide(shots);
        SceneProbe.mouthTall = mouthTall(shots);
        SceneProbe.widest = widest(shots);
        SceneProbe.tail = tail(shots);
        if (SceneProbe.tail == Float.MAX_VALUE) {
            SceneProbe.tail = 0f;
        }
        List<BeamRenderer.Flare> flares = new ArrayList<>();
        Map<Long, Float> powerByRifle = new HashMap<>();
        for (LaserRifleBlockEntity rifle : rifles) {
            if (rifle.phase() == WeaponCycle.Phase.FIRING) {
                powerByRifle.put(rifle.getBlockPos().asLong(), rifle.power());
            }
        }
        for (SceneKnot meeting : knots) {
            sceneKnot(meeting, eye, shots, flares, byFamily, powerByRifle);
        }
        SceneProbe.softEnds = softEnds(shots);
        SceneProbe.softStarts = softStarts(shots);
        // Returns only after the probe counters are set, so an empty scene still reports zeros.
        if (shots.isEmpty() && flares.isEmpty()) {
            return;
        }
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // Shot poses are relative to the eye, so the eye's offset is added back to the given pose
        // here.
        stack.mul(new Matrix4f(pose).translate((float) eye.x, (float) eye.y, (float) eye.z));
        RenderSystem.applyModelViewMatrix();
        // fog the scene by its own radius, then restore the world's fog
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        // Fog starts a third of the radius past the eye distance and ends half a radius further.
        // With radius 6 the eye sits 7 away, fog starts at 9 and ends at 12.
        RenderSystem.setShaderFogStart(away + radius * SCENE_CLEAR);
        RenderSystem.setShaderFogEnd(away + radius * (SCENE_CLEAR + SCENE_FADE));
        RenderSystem.setShaderFogShape(FogShape.SPHERE);
        // The finally block restores the world's fog and the model-view stack even if drawing
        // throws.
        try {
            BeamRenderer.draw(shots, flares, left, up);
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(fogShape);
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void sceneKnot(SceneKnot meeting, Vec3 eye, List<BeamRenderer.Shot> shots, List<BeamRenderer.Flare> flares,
            Map<Long, CombinedBeamsPayload.Knot> byFamily, Map<Long, Float> powerByRifle) {
        CombinedBeamsPayload.Knot knot = meeting.knot();
        @Nullable CombinedBeamsPayload.Knot into = knot.feeds() == 0L ? null : byFamily.get(knot.feeds());
        Vec3 apex = knot.point();
        Vec3 aim = knot.aim();
        float alive = meeting.age();
        // A knot that feeds a family not present in this scene gets a soft end.
        Join join = knot.feeds() == 0L ? Join.NONE : (into == null ? Join.SOFT
                : join(into.combined(), into.aim(), into.halfWidth(), into.pull(),
                aim, knot.halfWidth(), knot.pull(), colours(into)));
        if (!meeting.ending()) {
            if (knot.combined()) {
                // A source missing from the map, because it is not firing or not in the scene,
                // adds nothing.
                float hottest = 0f;
                for (long source : knot.sources()) {
                    hottest = Math.max(hottest, powerByRifle.getOrDefault(source, 0f));
                }
                BeamRenderer.Shot shot = combinedShot(knot, apex, aim, knot.length(), meeting.beamAge(), join, hottest, eye);
                if (shot.shows()) {
                    SceneProbe.combined++;
                    SceneProbe.combinedWidest = Math.max(SceneProbe.combinedWidest, shot.wideAt(shot.near() - shot.far()));
                    SceneProbe.combinedStart = Math.max(SceneProbe.combinedStart, shot.wideAt(0f) * shot.shell());
                    shots.add(shot);
                }
            } else {
                float size = grown(knot, alive);
                if (size <= 0.01f) {
                    return;
                }
                SceneProbe.flares++;
                flares.add(flare(knot, apex, eye, size, alive));
            }
            return;
        }
        float since = meeting.since();
        float length = knot.length();
        if (knot.combined()) {
            if (length <= 0f) {
                return;
            }
            // The knot's family stands in the rifle field, so the seed and id come from the
            // family.
            LaserBeam.Last last =
                    new LaserBeam.Last(knot.family(), apex, aim, length, knot.lands(), knot.endless(),
                            knot.pull(), meeting.beamAge(), knot.halfWidth(), knot.neck());
            BeamRenderer.Shot shot =
                    winding(BeamRenderer.pose(apex, aim, eye), null, last, length, since,
                            (float) LaserBeam.tailSpeed(length), length, knot.blast(), 0, false, join, colours(knot));
            if (shot != null) {
                SceneProbe.endingCombined++;
                shots.add(shot);
            }
        } else {
            // The flare fades linearly over 6 ticks: half size at 3 ticks, none from 6 on. Adding
            // since to the age keeps its breathing running on.
            float fade = 1f - Mth.clamp(since / 6f, 0f, 1f);
            if (fade > 0f) {
                flares.add(flare(knot, apex, eye, size(knot, alive + since) * fade, alive + since));
            }
        }
    }

    private static @Nullable CombinedBeamsPayload.Knot endedAt(List<SceneKnot> knots, LaserBeam.Last wound) {
        for (SceneKnot meeting : knots) {
            CombinedBeamsPayload.Knot knot = meeting.knot();
            // The knot point is projected onto the wound aim from the muzzle. It counts as the
            // beam's end when that distance is within CUT_NEAR of the reach. Only ending knots
            // that list this rifle as a source are considered.
            if (meeting.ending() && knot.sources().contains(wound.rifle())
                    && Math.abs(knot.point().subtract(wound.muzzle()).dot(wound.aim()) - wound.reach()) < CUT_NEAR) {
                return knot;
            }
        }
        return null;
    }

    private static @Nullable BeamRenderer.Shot shot(LaserRifleBlockEntity rifle, Vec3 eye, float partialTick) {
        WeaponCycle.Phase phase = rifle.phase();
        // An inactive rifle draws nothing.
        if (!phase.active()) {
            return null;
        }
        boolean firing = phase == WeaponCycle.Phase.FIRING;
        boolean running = WeaponClient.running(rifle);
        Vec3 muzzle = rifle.muzzle();
        Vec3 aim = rifle.aim();
        // A charging rifle is drawn with zero reach.
        double reach = firing ? WeaponClient.reached(rifle, partialTick) : 0.0;
        if (LaserBeam.nearest(muzzle, aim, reach, eye).distanceToSqr(eye)
                > VIEW_DISTANCE * VIEW_DISTANCE) {
            return null;
        }
        Matrix4f pose = pose(rifle, eye);
        long id = rifle.getBlockPos().asLong();
        // a cut beam joins into its knot; a running one softens its end
        Join join = !firing ? Join.NONE
                : rifle.cut() ? joinInto(CombinedBeams.knotOf(id), aim, rifle.halfWidth(), rifle.power(), partialTick)
                : running ? Join.SOFT : Join.NONE;

        return BeamRenderer.build(pose, pose, firing, rifle.shown() + partialTick,
                rifle.charged(partialTick), rifle.power(), drawnTo(muzzle, aim, reach, rifle.endless() && !running, eye),
                rifle.lands() && !running, id * SEEDED, rifle.blastRadius(), rifle.chargeTicks(),
                WeaponClient.swells(rifle), join, colours(id), true);
    }

    /** A far beam's shot from its synced record, or {@code null} when it has no aim or is out of view. */
    private static @Nullable BeamRenderer.Shot shot(FarBeams.Far far, boolean cut, Vec3 eye, float partialTick) {
        FarBeamsPayload.Beam beam = far.beam();
        Vec3 muzzle = beam.muzzle();
        Vec3 aim = beam.aim();
        // An aim of near-zero length cannot be normalised, so such a beam is dropped.
        if (aim.lengthSqr() < 1e-6) {
            return null;
        }
        aim = aim.normalize();
        // A beam that is not firing, or whose reach is not finite, is drawn with zero reach; a
        // negative reach is lifted to zero.
        double reach = beam.firing() && Float.isFinite(beam.reach()) ? Math.max(0.0, beam.reach()) : 0.0;
        if (LaserBeam.nearest(muzzle, aim, reach, eye).distanceToSqr(eye)
                > VIEW_DISTANCE * VIEW_DISTANCE) {
            return null;
        }
        WeaponSettings.Laser settings = GLConfig.SERVER.weapons().laser();
        float since = far.since(partialTick);
        // a charging beam keeps charging locally at its rate, capped at the overcharge limit
        float charge = Math.max(1f, settings.overchargeLimit());
        float charged = beam.firing() ? beam.power()
                : Math.min(charge, beam.charged() + since * beam.rate() / Math.max(1, settings.chargeTicks()));
        Join join = cut && beam.firing()
                ? joinInto(CombinedBeams.knotOf(beam.rifle()), aim,
                        LaserBeam.halfWidth(beam.power()), beam.power(), partialTick)
                : Join.NONE;
        return BeamRenderer.build(BeamRenderer.pose(muzzle, aim, eye), null, beam.firing(),
                beam.age() + since, charged, beam.power(), drawnTo(muzzle, aim, reach, beam.endless(), eye),
                beam.lands(), beam.rifle() * SEEDED,
                LaserBeam.blastRadius(settings.blastRadius(), beam.power()), settings.chargeTicks(),
                far.swells(), join, colours(beam.rifle()), true);
    }

    /** A fading beam at its own blast radius. */
    private static @Nullable BeamRenderer.Shot shot(WeaponClient.Fade fade, Vec3 eye, float partialTick) {
        return shot(fade, LaserBeam.blastRadius(
                GLConfig.SERVER.weapons().laser().blastRadius(), fade.beam().power()), eye, partialTick);
    }

    /** A fading beam winding back at the given blast radius, its barrel posed from the rifle while that
     * rifle is still in the level; {@code null} when out of view or fully wound. */
    private static @Nullable BeamRenderer.Shot shot(WeaponClient.Fade fade, double blast, Vec3 eye, float partialTick) {
        LaserBeam.Last beam = fade.beam();
        Vec3 muzzle = beam.muzzle();
        Vec3 aim = beam.aim();
        if (LaserBeam.nearest(muzzle, aim, beam.reach(), eye).distanceToSqr(eye)
                > VIEW_DISTANCE * VIEW_DISTANCE) {
            return null;
        }
        LaserRifleBlockEntity rifle = fade.rifle();
        // The barrel follows the rifle only while that rifle still exists in the current level;
        // otherwise the shot has no barrel.
        Matrix4f barrel = rifle == null || rifle.isRemoved()
                || rifle.getLevel() != Minecraft.getInstance().level ? null : pose(rifle, eye);
        return winding(BeamRenderer.pose(muzzle, aim, eye), barrel, beam,
                drawnTo(muzzle, aim, beam.reach(), beam.endless(), eye), fade.since(partialTick),
                fade.speed(), fade.seen(), blast, GLConfig.SERVER.weapons().laser().chargeTicks(),
                fade.swells(), fade.join(), fade.colours());
    }

    /**
     * The length a shot is drawn to: its reach, or, for an endless beam whose reach the eye has not
     * passed, at least {@link #FAR_PLANES} far-plane distances past the eye.
     */
    public static double drawnTo(Vec3 muzzle, Vec3 aim, double reach,
            boolean endless, Vec3 eye) {
        // The eye's distance along the aim; a negative value means the eye is behind the muzzle.
        // For example, with reach 100, the eye 20 along and a far plane of 256, an endless beam is
        // drawn to max(100, 20 + 8 * 256) = 2068.
        double along = eye.subtract(muzzle).dot(aim);
        return endless && along < reach
                ? Math.max(reach, along + FAR_PLANES
                        * Minecraft.getInstance().gameRenderer.getDepthFar())
                : reach;
    }

    /** A beam winding back from its muzzle: the tail follows at {@code speed}, and a landed end's spot
     * fades once the tail has reached it. {@code null} when nothing is left to draw. */
    private static @Nullable BeamRenderer.Shot winding(Matrix4f pose, @Nullable Matrix4f barrel, LaserBeam.Last beam, double length,
            float since, float speed, float seen, double blast, int ramp, boolean swells, Join join,
            BeamRenderer.Colours colours) {
        float grown = Math.min((float) length, seen);
        float tail = speed * since;
        // The spot starts fading once the tail has run the beam's reach, at since = reach / speed,
        // and is gone SPOT_FADE_TICKS later. With reach 20 and speed 4 it is full until tick 5 and
        // gone at tick 10. A beam not seen out to its reach gets no spot.
        float spot = beam.lands() && beam.reach() <= seen + 0.01
                ? 1f - Mth.clamp((since - (float) beam.reach() / speed) / SPOT_FADE_TICKS, 0f, 1f) : 0f;
        // Nothing is left once the tail has passed the grown length and the spot has faded. While
        // only the spot remains, the tail is given as the full length so no body is drawn.
        if (tail >= grown && spot <= 0f) {
            return null;
        }
        return BeamRenderer.build(pose, barrel, true,
                beam.age() + since, beam.power(), beam.power(), length, beam.lands(), beam.rifle() * SEEDED,
                blast, ramp, beam.age(), tail >= grown ? (float) length : tail,
                Mth.clamp(since / OPEN_TICKS, 0f, 1f), spot, beam.halfWidth(), beam.neck(), 0f,
                swells, join, colours, true);
    }

    /**
     * As {@link BeamRenderer#drawnHalf}.
     */
    public static float drawnHalf(double steady, float shaped, float age, float over, boolean swells) {
        return BeamRenderer.drawnHalf(steady, shaped, age, over, swells);
    }

    /** As {@link BeamRenderer#combinedHalf}. */
    public static float combinedHalf(double steady, float age, float over) {
        return BeamRenderer.combinedHalf(steady, age, over);
    }

    /** As {@link BeamRenderer#shell}. */
    public static float shell(float over) {
        return BeamRenderer.shell(over);
    }

    /** As {@link BeamRenderer#outer}. */
    public static float outer(double halfWidth, float power) {
        return BeamRenderer.outer(halfWidth, power);
    }

    /**
     * How far a beam joining a combined knot runs on past it: its outer radius, scaled by how well its
     * aim lines up with the knot's; zero for a soft join.
     */
    public static float runOn(boolean combined, Vec3 knotAim, Vec3 aim, double outer) {
        // The alignment is clamped at zero, so a beam meeting the knot against its aim does not
        // run on. For example, outer 0.4 with an alignment of 0.5 runs on 0.2.
        return combined ? (float) (RUN_ON * outer * Math.max(0, aim.dot(knotAim))) : 0f;
    }

    /**
     * How far a beam's end sits inside a wider knot's shell.
     */
    public static float inset(double knotHalfWidth, float pull, double halfWidth) {
        // Only a knot wider than the beam gives an inset. For example, a knot half-width of 0.6
        // and a beam half-width of 0.2 give 0.4 times the shell factor.
        return (float) Math.max(0, knotHalfWidth - halfWidth) * shell(LaserBeam.overcharge(pull));
    }

    /**
     * How a shot's end joins a knot, with no colours to blend into.
     */
    public static Join join(boolean combined, Vec3 knotAim, double knotHalfWidth, float pull, Vec3 aim, double halfWidth, float power) {
        return join(combined, knotAim, knotHalfWidth, pull, aim, halfWidth, power, null);
    }

    /**
     * How a shot's end joins a knot: a combined knot gets a run-on and inset join blending into
     * {@code into}, anything else a soft end.
     */
    public static Join join(boolean combined, Vec3 knotAim, double knotHalfWidth, float pull, Vec3 aim, double halfWidth,
            float power, @Nullable BeamRenderer.Colours into) {
        return combined ? new Join(true,
                runOn(true, knotAim, aim, outer(halfWidth, power)), inset(knotHalfWidth, pull, halfWidth),
                into) : Join.SOFT;
    }

    /**
     * {@link #join} for a scene meeting: a combined meeting with an outgoing beam joins into it, anything
     * else gives a soft end.
     */
    private static Join join(BeamMeetings.Meeting meeting, Vec3 aim, double halfWidth, float power) {
        BeamMeeting.CombinedBeam out = meeting.out();
        // A meeting of another kind, or a combined one with no outgoing beam, gives a soft end.
        return meeting.kind() == BeamMeetings.Kind.COMBINED && out != null
                ? join(true, out.aim(), out.halfWidth(), out.pull(), aim, halfWidth, power,
                colours(meeting.sources())) : Join.SOFT;
    }

    /**
     * The join a beam makes into the knot of {@code family}, read from the seen knot when there is one;
     * a soft end when the knot is unknown.
     */
    public static Join joinInto(long family, Vec3 aim, double halfWidth, float power, float partialTick) {
        // Family zero means no knot, giving a soft end. A seen knot is preferred so its aim can be
        // interpolated by partialTick; otherwise the synced knot's fixed aim is used.
        CombinedBeams.Seen seen = family == 0L ? null : CombinedBeams.seen(family);
        @Nullable CombinedBeamsPayload.Knot into = seen != null ? seen.knot()
                : family == 0L ? null : CombinedBeams.knot(family);
        if (into == null) {
            return Join.SOFT;
        }
        return join(into.combined(), seen != null ? seen.aim(partialTick) : into.aim(), into.halfWidth(),
                into.pull(), aim, halfWidth, power, colours(into));
    }

    /** As {@link BeamRenderer#fadeBefore}. */
    public static float fadeBefore(double outer, float past, float inset) {
        return BeamRenderer.fadeBefore(outer, past, inset);
    }

    /** As {@link BeamRenderer#fadePast}. */
    public static float fadePast(double outer, float past, float inset) {
        return BeamRenderer.fadePast(outer, past, inset);
    }

    /** As {@link BeamRenderer#endFade}. */
    public static float endFade(float along, float length, float before, float past) {
        return BeamRenderer.endFade(along, length, before, past);
    }

    /** As {@link BeamRenderer#startFade}. */
    public static float startFade(float along, float tail, float back, float rise) {
        return BeamRenderer.startFade(along, tail, back, rise);
    }

    /** As {@link BeamRenderer#runBack}. */
    public static float runBack(double narrow) {
        return BeamRenderer.runBack(narrow);
    }

    /** As {@link BeamRenderer#rise}. */
    public static float rise(double narrow) {
        return BeamRenderer.rise(narrow);
    }

    /** As {@link BeamRenderer#overFrom}, with no hotter source. */
    public static float overFrom(double narrow, float over) {
        return BeamRenderer.overFrom(narrow, over, 0f);
    }

    /** As {@link BeamRenderer#overFrom}. */
    public static float overFrom(double narrow, float over, float hottest) {
        return BeamRenderer.overFrom(narrow, over, hottest);
    }

    /** As {@link BeamRenderer#overAt}. */
    public static float overAt(float along, float from, float over, float ramp) {
        return BeamRenderer.overAt(along, from, over, ramp);
    }

    /** As {@link BeamRenderer#startOuter}. */
    public static float startOuter(double narrow, float over) {
        return BeamRenderer.startOuter(narrow, over);
    }

    /** As {@link BeamRenderer#combinedOuter}. */
    public static float combinedOuter(double neck, double halfWidth, float pull, double along) {
        return BeamRenderer.combinedOuter(neck, halfWidth, pull, along);
    }

    /** As {@link BeamRenderer#shellU}. */
    static float shellU(float along, float start, float end, boolean rimStart, boolean rimEnd) {
        return BeamRenderer.shellU(along, start, end, rimStart, rimEnd);
    }

    /** The rifle's pose relative to the eye, following the sublevel carrying it if any, turned to its facing. */
    private static Matrix4f pose(LaserRifleBlockEntity rifle, Vec3 eye) {
        BlockPos pos = rifle.getBlockPos();
        Matrix4f pose = new Matrix4f();
        // On a sublevel, the block is placed relative to the sublevel's rotation point, scaled,
        // rotated, then moved to the sublevel's render position. The steps read in reverse of how
        // they are applied to the block.
        ClientSubLevel carrier = Sable.HELPER.getContainingClient(rifle);
        if (carrier == null) {
            pose.translate((float) (pos.getX() - eye.x),
                    (float) (pos.getY() - eye.y), (float) (pos.getZ() - eye.z));
        } else {
            Pose3dc carried = carrier.renderPose();
            Vector3dc position = carried.position();
            Vector3dc pivot = carried.rotationPoint();
            Vector3dc scale = carried.scale();
            pose.translate((float) (position.x() - eye.x), (float) (position.y() - eye.y),
                            (float) (position.z() - eye.z))
                    .rotate(new Quaternionf(carried.orientation()))
                    .scale((float) scale.x(), (float) scale.y(), (float) scale.z())
                    .translate((float) (pos.getX() - pivot.x()), (float) (pos.getY() - pivot.y()),
                            (float) (pos.getZ() - pivot.z()));
        }
        return turn(pose, rifle.facing());
    }

    /**
     * Turns the pose to the block's facing, about the block centre.
     */
    private static Matrix4f turn(Matrix4f pose, Direction facing) {
        // The turn pivots about the block centre so the block stays in place. NORTH falls to the
        // default case and is left unturned.
        pose.translate(CENTRE, CENTRE, CENTRE);
        switch (facing) {
            case EAST -> pose.rotateY(-QUARTER_TURN);
            case SOUTH -> pose.rotateY(Mth.PI);
            case WEST -> pose.rotateY(QUARTER_TURN);
            case UP -> pose.rotateX(QUARTER_TURN);
            case DOWN -> pose.rotateX(-QUARTER_TURN);
            default -> {
            }
        }
        return pose.translate(-CENTRE, -CENTRE, -CENTRE);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private LaserRifleRenderer() {
    }

    /**
     * A meeting in a scene, with its flare age, its beam age and, once ending, the time since it ended.
     */
    public record SceneKnot(
            CombinedBeamsPayload.Knot knot,
            float age,
            float beamAge,
            float since,
            boolean ending) {
    }

    /**
     * How a shot's end joins onto another beam: whether it joins, how far it runs on past the join,
     * how far it sits inside the other's shell, and the colours it blends into.
     */
    public record Join(boolean joins,
                       float past,
                       float inset,
                       @org.jetbrains.annotations.Nullable BeamRenderer.Colours into) {

        /**
         * NONE does not join; SOFT joins with no run-on, no inset and no colours to blend into.
         */
        public static final Join NONE = new Join(false, 0f, 0f, null);
        public static final Join SOFT = new Join(true, 0f, 0f, null);

        /**
         * A join with nothing to blend into.
         */
        public Join(boolean joins, float past, float inset) {
            this(joins, past, inset, null);
        }

        /**
         * The colours this end blends into, if any.
         */
        public BeamRenderer.@org.jetbrains.annotations.Nullable Colours into() {
            return into;
        }
    }
}
