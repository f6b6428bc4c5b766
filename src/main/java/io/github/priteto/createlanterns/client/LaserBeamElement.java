package io.github.priteto.createlanterns.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.fx.WeaponClient;
import io.github.priteto.createlanterns.client.render.LaserRifleRenderer;
import io.github.priteto.createlanterns.config.WeaponSettings;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.laser.BeamMeeting;
import io.github.priteto.createlanterns.weapon.laser.BeamMeetings;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserReach;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.LongStream;

import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// Ponder scene element that resolves the laser rifles of the scene
// into combined beams and draws them with the rifle renderer.
public final class LaserBeamElement implements PonderSceneElement {
    private boolean visible = true;
    // Family id → knot resolved on the last settle.
    private Map<Long, Shown> shown = Map.of();
    // Family id → knot that vanished while one of its rifles winds down.
    private final Map<Long, Parting> parting = new LinkedHashMap<>();

    // Height of the scene centre handed to the renderer.
    private static final double BEAM_HEIGHT = 1.5;

    private record Shown(CombinedBeamsPayload.Knot knot, List<Long> direct, float age, float beamAge) {}
    // A parted knot reads its rifle's live winding every frame.
    private record Parting(CombinedBeamsPayload.Knot knot, float age, float beamAge, LaserRifleBlockEntity rifle) {
        /**
         * Clamped at 0, so a rifle still in its first winding tick reads 0 at partial tick 0. A
         * winding count of 3 at partial tick 0.5 gives 2.5.
         */
        float since(float partialTick) { return Math.max(0, rifle.windingFor() - 1 + partialTick); }
        // Done once the winding outlasts the beam's tail run, or at
        // once if the rifle was removed, stopped winding or fires again.
        boolean over() {
            if (rifle.isRemoved() || rifle.winding() == null) return true;
            if (rifle.phase() != WeaponCycle.Phase.FIRING) {
                // Only combined knots have a tail run. Others end once the winding passes 6 ticks.
                float runs = knot.combined() ? knot.length() : 0f;
                // Tail time is the run divided by its tail speed, plus 6 ticks of margin.
                float tails = runs > 0f ? runs / (float) LaserBeam.tailSpeed(runs) + 5f + 1f : 0f;
                return since(0f) > Math.max(6f, tails);
            }
            // Still firing means the rifle fires again, so the parted copy ends and the live knot
            // takes over.
            return true;
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void tick(PonderScene scene) {
        settle(scene.getWorld());
    }

    @Override
    public void renderFirst(PonderLevel level, MultiBufferSource buffer, GuiGraphics graphics, float partialTick) {}

    @Override
    public void renderLayer(PonderLevel level, MultiBufferSource buffer, RenderType layer, GuiGraphics graphics, float partialTick) {}

    @Override
    public void renderLast(PonderLevel level, MultiBufferSource buffer, GuiGraphics graphics, float partialTick) {
        // Settling here as well as on tick keeps knots and parting in step with each frame.
        BeamMeetings.Result result = settle(level);

        List<LaserRifleBlockEntity> rifles = new ArrayList<>();
        for (BlockEntity be : level.getBlockEntities()) {
            // Winding rifles are kept, so the renderer still sees a rifle that has stopped firing.
            if (be instanceof LaserRifleBlockEntity rifle
                    && (rifle.phase().active() || rifle.winding() != null)) rifles.add(rifle);
        }
        // Live knots with per-frame ages, plus parted ones with their stored ages.
        List<LaserRifleRenderer.SceneKnot> knots = new ArrayList<>();
        for (Shown s : shown.values())
            knots.add(new LaserRifleRenderer.SceneKnot(s.knot(), knotAge(level, s.direct(), s.knot().sources(), partialTick),
                    age(level, s.knot().sources(), partialTick), 0f, false));
        for (Parting p : parting.values())
            knots.add(new LaserRifleRenderer.SceneKnot(p.knot(), p.age(), p.beamAge(), p.since(partialTick), true));
        // Buffered chunk layers are flushed before the beams draw, but only when there is
        // something to draw.
        if ((!rifles.isEmpty() || !knots.isEmpty()) && buffer instanceof SuperRenderTypeBuffer superBuffer)
            for (RenderType layerType : RenderType.chunkBufferLayers()) superBuffer.draw(layerType);

        PonderScene scene = level.scene;
        int size = scene.getBasePlateSize();
        // Base plate middle at height 1.5. A size-5 plate at offset 0 gives (2.5, 1.5, 2.5).
        Vec3 center = new Vec3(scene.getBasePlateOffsetX() + size / 2.0, BEAM_HEIGHT,
                scene.getBasePlateOffsetZ() + size / 2.0);
        LaserRifleRenderer.scene(rifles, result, knots, graphics.pose().last().pose(), center, size, partialTick);

        // Restore blending and depth testing for what draws after this element.
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
    }

    // Runs the resolver over this scene's firing rifles, updates the
    // client effects, and tracks knots that parted since the last call.
    private BeamMeetings.Result settle(PonderLevel level) {
        WeaponSettings.Laser settings = GLConfig.SERVER.weapons().laser();
        // Keyed by packed position, so the resolver always gets the beams in the same order,
        // whatever order the level lists its block entities in.
        Map<Long, BeamMeeting.Beam> beams = new TreeMap<>();
        for (BlockEntity be : level.getBlockEntities()) {
            if (be instanceof LaserRifleBlockEntity r && r.phase() == WeaponCycle.Phase.FIRING) {
                long id = r.getBlockPos().asLong();
                beams.put(id, BeamMeeting.Beam.rifle(id, r.muzzle(), r.aim(), r.traced().reach(),
                        r.power(), settings.hitDamage(), settings.meltSpeed(), settings.blastRadius()));
            }
        }
        // With fewer than two firing rifles the resolver is skipped. Every shown knot then
        // vanishes and may start parting.
        BeamMeetings.Result result = beams.size() < 2
                ? BeamMeetings.Result.EMPTY
                : BeamMeetings.resolve(List.copyOf(beams.values()), tracer(level), BeamMeetings.Limits.of(settings), BeamMeetings.Memory.EMPTY);
        WeaponClient.scene(level, result);

        Map<Long, Shown> now = new LinkedHashMap<>();
        Map<Long, BeamMeeting.CombinedBeam> made = new HashMap<>();
        // Filled before building any knot, so an inner meeting's output can be found wherever it
        // sits in the list.
        for (BeamMeetings.Meeting m : result.meetings()) if (m.out() != null) made.put(m.out().family(), m.out());
        for (BeamMeetings.Meeting m : result.meetings()) {
            CombinedBeamsPayload.Knot knot = knot(m, result.meetings(), beams, made);
            List<Long> direct = new ArrayList<>();
            for (BeamMeetings.Member member : m.members()) if (member.rifle()) direct.add(member.id());
            // Ages are stored at partial tick 0. A parted knot keeps them frozen.
            now.put(m.family(), new Shown(knot, direct, knotAge(level, direct, knot.sources(), 0f),
                    age(level, knot.sources(), 0f)));
        }
        // Drop parted knots that formed again or finished winding down,
        // then part the knots that vanished while a source still winds.
        parting.keySet().removeAll(now.keySet());
        // Runs on every settle, including the one in each render frame, so a parted knot ends
        // within a frame of its limit.
        parting.values().removeIf(Parting::over);
        shown.forEach((family, was) -> {
            // A family that is already parting keeps the rifle and ages it was first given.
            if (now.containsKey(family) || parting.containsKey(family)) return;
            LaserRifleBlockEntity stopped = stopped(level, was.knot());
            if (stopped != null) parting.put(family, new Parting(was.knot(), was.age(), was.beamAge(), stopped));
        });
        // Replaced only after the loop above, which compares against the previous settle.
        shown = now;
        return result;
    }

    private static BeamMeetings.Tracer tracer(PonderLevel level) {
        return new BeamMeetings.Tracer() {
            // Traces reach at most 32 blocks.
            @Override public LaserReach.Hit trace(Vec3 origin, Vec3 aim) { return LaserReach.trace(level, origin, aim, 32.0); }
            @Override public boolean clear(Vec3 a, Vec3 b) { return LaserReach.clear(level, a, b); }
        };
    }

    // Builds the knot payload for a meeting; without an output beam,
    // pull is the summed pull of the members, at least 1.
    private static CombinedBeamsPayload.Knot knot(BeamMeetings.Meeting meeting, List<BeamMeetings.Meeting> meetings,
                                                   Map<Long, BeamMeeting.Beam> beams, Map<Long, BeamMeeting.CombinedBeam> made) {
        BeamMeeting.CombinedBeam out = meeting.out();
        float pull = 0f;
        if (out != null) pull = out.pull();
        else for (BeamMeetings.Member member : meeting.members()) {
            // A non-rifle member's id is an inner meeting's family. If that meeting made no
            // output, it adds no pull.
            BeamMeeting.CombinedBeam inner = member.rifle() ? null : made.get(member.id());
            BeamMeeting.Beam live = member.rifle() ? beams.get(member.id()) : inner == null ? null : inner.beam();
            if (live != null) pull += live.pull();
        }
        // feeds() is an index into the meetings list. The knot stores that meeting's family, or 0
        // when the beam is not cut.
        long feeds = out != null && out.cut() ? meetings.get(out.feeds()).family() : 0L;
        // Pull is never below 1, even when no member is live.
        return new CombinedBeamsPayload.Knot(meeting.family(), 0L, feeds, meeting.kind(), meeting.sources().length,
                LongStream.of(meeting.sources()).boxed().toList(), meeting.point(),
                (float) meeting.radius(), out == null ? Vec3.ZERO : out.aim(),
                out == null ? 0f : (float) out.length(), out == null ? 0f : (float) out.halfWidth(),
                (float) (out == null ? meeting.neck() : out.neck()),
                Math.max(1f, pull), out == null ? 0f : (float) out.blast(),
                out != null && out.lands(), out != null && out.endless(), 0);
    }

    // Age from the longest-shown direct rifle still firing; falls back
    // to the sources' age when none of them fires.
    private static float knotAge(PonderLevel level, List<Long> direct, List<Long> sources, float partialTick) {
        int most = -1;
        for (long source : direct) if (level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity r
                && r.phase() == WeaponCycle.Phase.FIRING) most = Math.max(most, r.shown());
        // Used when no direct rifle is firing.
        if (most < 0) return age(level, sources, partialTick);
        // The first 4 ticks read 0. Shown 10 at partial tick 0.5 gives 6.5.
        return Math.max(0f, most + partialTick - 4f);
    }

    // Age from the shortest-shown source rifle, 0 when none is present.
    private static float age(PonderLevel level, List<Long> sources, float partialTick) {
        // The youngest source sets the age.
        int least = Integer.MAX_VALUE;
        for (long source : sources) if (level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity r)
            least = Math.min(least, r.shown());
        return least == Integer.MAX_VALUE ? 0f : Math.max(0f, least + partialTick - 4f);
    }

    // First source rifle that stopped firing but is still winding,
    // or null when there is none.
    private static @Nullable LaserRifleBlockEntity stopped(PonderLevel level, CombinedBeamsPayload.Knot knot) {
        // Checked in source order, so the first matching source is the one tracked.
        for (long source : knot.sources()) if (level.getBlockEntity(BlockPos.of(source)) instanceof LaserRifleBlockEntity r
                && (r.phase() != WeaponCycle.Phase.FIRING) && r.winding() != null) return r;
        return null;
    }
}
