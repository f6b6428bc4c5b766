package io.github.priteto.createlanterns.construct;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.ring.BorderLanding;
import io.github.priteto.createlanterns.ring.RingGrip;
import io.github.priteto.createlanterns.ring.RingRide;
import io.github.priteto.createlanterns.ring.ShipLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Carrying constructs between worlds with Create Cosmonautics' warper.
///
/// [#begin] notes the bodies before they leave, and [#end] picks their copies out of the landing
/// and hands each of them on to the parts of the mod that keep track of constructs.
public final class Crossings {
    /// The system property that says the warper carries hard light.
    private static final String CARRIES = "createlanterns.cosmonautics.carriesHardLight";

    /// A body leaving, with where its copy should land and the centre of its plot.
    private record Moving(UUID id, Vector3d copyAt, BlockPos plotCentre) {}

    /// A journey under way between two worlds: the bodies leaving and those already at the
    /// destination.
    private record Move(ServerLevel from, ServerLevel to,
                        List<Moving> bodies, Set<UUID> there) {}

    /**
     * Only one journey is held at a time. A new begin replaces any unfinished one.
     */
    @Nullable private static Move move;
    @Nullable private static Boolean testOverride;

    private Crossings() {}

    /**
     * A test override wins over both the install check and the system property.
     */
    public static boolean carries() {
        if (testOverride != null) return testOverride;
        return Cosmonautics.installed() && Boolean.getBoolean(CARRIES);
    }

    /// Forces [#carries] for tests; `null` lifts it.
    public static void testOverride(@Nullable Boolean carries) { testOverride = carries; }

    /// Whether constructs may go into space: the edition has space and the warper carries hard
    /// light.
    public static boolean canEnterSpace() { return Edition.space() && carries(); }

    /// Whether a crossing goes into or out of deep space.
    public static boolean isSpaceCrossing(ResourceKey<Level> from, ResourceKey<Level> to) {
        return Cosmonautics.installed()
            && (from == Cosmonautics.DEEP_SPACE || to == Cosmonautics.DEEP_SPACE);
    }

    /// Whether a journey is under way.
    public static boolean moving() { return move != null; }

    /// Logs how constructs fare with the warper.
    public static void logWarperSupport() {
        try {
            Class.forName("dev.egg.SubLevelWarper", false, Crossings.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError ignored) {
        }
        // Three outcomes: carried but kept out of space by the edition, carried fully, or not
        // carried.
        if (carries() && !canEnterSpace()) {
            CreateLanterns.LOGGER.info("Create Cosmonautics keeps hard light whole wherever it carries it. "
                + "This edition has no space, so constructs are kept out of its space (none rise to its transfer height or go out into deep space)");
        } else if (carries()) {
            CreateLanterns.LOGGER.info("Create Cosmonautics carries hard light across worlds like it carries ships");
        } else {
            CreateLanterns.LOGGER.warn("Create Cosmonautics' warper is not what this mod expects. "
                + "Constructs are kept away from where it would copy them as real blocks (none rise to its transfer height or go out into deep space)");
        }
    }

    /// Places a journey in flight, noting the bodies leaving and those already at the destination.
    public static void begin(ServerLevel from, ServerLevel to,
                             Collection<? extends SubLevel> bodies, Vector3dc centre, Vector3dc position) {
        // Cleared first, so a begin that finds no destination container leaves no stale journey
        // for end.
        move = null;
        var container = SubLevelContainer.getContainer(to);
        if (container == null) return;
        var moving = new ArrayList<Moving>();
        for (var body : bodies) {
            if (!(body instanceof ServerSubLevel server) || server.isRemoved()) continue;
            // Where the copy of this body should land at the destination.
            var copyAt = new Vector3d(server.logicalPose().position()).sub(centre).add(position);
            moving.add(new Moving(server.getUniqueId(), copyAt,
                server.getPlot().getCenterBlock().offset(0, from.dimensionType().minY(), 0)));
            // Both trackers are told before the bodies leave. end hands them the results, even
            // when nothing was matched.
            SableConstructs.carrying(server);
            HardLightPatches.carrying(server);
        }
        // The bodies already at the destination are noted, so end can tell the new copies apart
        // from them.
        var there = new HashSet<UUID>();
        for (var body : container.getAllSubLevels()) there.add(body.getUniqueId());
        move = new Move(from, to, moving, there);
    }

    /// Picks the copies out of the landing and hands each on.
    public static void end() {
        // The journey is taken and cleared before any work, so one begin is ended at most once.
        var m = move;
        move = null;
        if (m == null || m.bodies().isEmpty()) return;
        var container = SubLevelContainer.getContainer(m.to());
        if (container == null) return;
        var made = new ArrayList<ServerSubLevel>();
        for (var body : container.getAllSubLevels()) {
            // Arrivals are the bodies that were not there at begin and are not removed.
            if (!body.isRemoved() && !m.there().contains(body.getUniqueId())) made.add(body);
        }
        // The nearest arrival not yet taken takes each departure.
        var moved = new LinkedHashMap<UUID, ServerSubLevel>();
        var offsets = new LinkedHashMap<UUID, Vec3i>();
        // This is greedy in departure order: each departure takes the closest arrival not yet
        // claimed. A departure with no free arrival is left out of every hand-off.
        for (var body : m.bodies()) {
            ServerSubLevel copy = null;
            double nearest = Double.POSITIVE_INFINITY;
            for (var candidate : made) {
                double distance = candidate.logicalPose().position().distance(body.copyAt());
                if (distance < nearest && !moved.containsValue(candidate)) {
                    nearest = distance;
                    copy = candidate;
                }
            }
            if (copy == null) continue;
            moved.put(body.id(), copy);
            // The plot offset is the destination plot centre minus the source plot centre, each
            // shifted by its own level's minY.
            offsets.put(body.id(), copy.getPlot().getCenterBlock()
                .offset(0, m.to().dimensionType().minY(), 0)
                .subtract(body.plotCentre()));
        }
        // These two run before the empty check, pairing with the carrying calls in begin.
        SableConstructs.carried(m.from(), m.to(), moved);
        HardLightPatches.carried(m.from(), m.to(), moved, offsets);
        if (moved.isEmpty()) return;
        ShipRepairs.carried(m.to(), moved, offsets);
        ShipLink.carried(m.to(), moved);
        ConstructService.carried(m.to(), moved);
        RingRide.carried(m.to(), moved, offsets);
        RingGrip.carried(m.from(), m.to(), moved, offsets);
        HardLightFuel.carried(m.to(), moved);
        // The border is checked only after every hand-off has taken the new bodies.
        keepInside(m.to(), container, moved.values());
    }

    /// Moves bodies the warper left beyond the world border back inside, together with the players
    /// riding them.
    static void keepInside(ServerLevel level, ServerSubLevelContainer container, Collection<ServerSubLevel> bodies) {
        AABB all = null;
        for (var body : bodies) {
            var box = SableConstructs.bounds(level, body.getUniqueId());
            // The bounds of all carried bodies are united, so the whole group moves by one shift.
            // Bodies without bounds add nothing.
            if (box != null) all = all == null ? box : all.minmax(box);
        }
        if (all == null) return;
        var shift = BorderLanding.shift(level.getWorldBorder(), all);
        // A zero shift means the group is already inside the border.
        if (shift.lengthSqr() == 0) return;
        var ids = new HashSet<UUID>();
        for (var body : bodies) {
            if (body.isRemoved()) continue;
            ids.add(body.getUniqueId());
            // Only x and z move. Height is kept.
            var at = new Vector3d(body.logicalPose().position()).add(shift.x, 0, shift.z);
            body.updateLastPose();
            container.physicsSystem().getPipeline().teleport(body, at,
                new Quaterniond(body.logicalPose().orientation()));
            // The logical pose is set to match the teleport target.
            body.logicalPose().position().set(at);
        }
        for (var player : level.players()) {
            var ridden = RingRide.riding(player);
            // Riders of moved bodies get the same horizontal shift, so they stay on board.
            if (ridden != null && ids.contains(ridden))
                player.teleportTo(player.getX() + shift.x, player.getY(), player.getZ() + shift.z);
        }
    }
}
