package io.github.priteto.createlanterns.construct.physics;

import com.google.common.collect.ImmutableMap;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.gantry.GantryContraptionEntity;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock;

import dev.ryanhcode.sable.SableConfig;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.construct.Crossings;
import io.github.priteto.createlanterns.construct.HardLight;
import io.github.priteto.createlanterns.construct.HardLightUse;
import io.github.priteto.createlanterns.construct.HardLightWalkers;
import io.github.priteto.createlanterns.mixin.ClockworkBearingBlockEntityAccessor;
import io.github.priteto.createlanterns.mixin.ContraptionAccessor;
import io.github.priteto.createlanterns.mixin.ControlledContraptionEntityAccessor;
import io.github.priteto.createlanterns.mixin.LinearActuatorBlockEntityInvoker;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * The bridge to Sable: builds constructs as sub-levels, holds them frozen
 * while they are designed, and removes them when they dissolve.
 *
 * <p>A construct is a sub-level's plot, so everything tracked here is keyed
 * by the sub-level's unique id.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class SableConstructs {
    /** Where a construct's bookkeeping lives inside the sub-level's user data. */
    private static final String TAG = "createlanterns_construct";
    /** A flag on engineered blocks that must be restarted once placed. */
    public static final String RESTART = "createlanterns_restart";

    /**
     * Only ids claimed since the server started, or carried across a dimension change, are live.
     * Construct data alone does not make a body live: the tick removes any body that has construct
     * data but is not in this set.
     */
    private static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();

    /** Bodies held frozen by a fixed joint against their hold. */
    private static final Map<UUID, Frozen> FROZEN = new ConcurrentHashMap<>();

    /** Bodies that must be frozen but are not settled yet: held here until they are. */
    private static final Map<UUID, Hold> TO_FREEZE = new ConcurrentHashMap<>();

    /** How far a frozen body may drift before it is snapped back to its hold. */
    private static final double LOST = 2.0;

    /** Sub-levels added this tick that were not split off a construct. */
    private static final Set<UUID> ARRIVED = ConcurrentHashMap.newKeySet();

    /** Pieces split off a construct: they dissolve once they exist. */
    private static final Set<UUID> FRAGMENTS = ConcurrentHashMap.newKeySet();

    /**
     * Constructs on their way out: the dimension they are in, and when they
     * are removed.
     */
    private static final Map<UUID, Dissolving> DISSOLVING = new ConcurrentHashMap<>();

    /** The construct being split, so the next sub-level added becomes its fragment. */
    @Nullable
    private static UUID splitting;
    /** The sub-level whose blocks are being brought to life in a spawn. */
    @Nullable
    private static UUID forming;

    /** How many ticks a construct's light takes to form or fade for its block count. */
    public static int lightTicks(int blocks) {
        // Half a tick per block on top of 16, kept between 24 and 80. Ten blocks give 21, raised
        // to 24. Forty blocks give 36. Two hundred blocks give 116, cut to 80. The cap is reached
        // at 128 blocks.
        return Mth.clamp(16 + blocks / 2, 24, 80);
    }

    /** Where a held body is pinned: a point in its plot, the world point it is held at, and its orientation. */
    private record Hold(org.joml.Vector3d plot, org.joml.Vector3d world, Quaterniond orientation) {}

    /** The joint binding a body to its hold, the hold itself, and the centre of mass the joint was made for. */
    private record Frozen(dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle joint, Hold hold, org.joml.Vector3d frame) {}

    /** What the interface needs to know about one construct. */
    public record Info(UUID id, UUID owner, int slot, boolean designing, long formedAt, int formTicks, long dissolvingAt, int dissolveTicks, Spectrum band, @Nullable Spectrum second) {
        /**
         * The accessor is written out so the nullable mark applies to it.
         */
        @Nullable
        public Spectrum second() {
            return second;
        }
    }

    private record Dissolving(net.minecraft.resources.ResourceKey<Level> dimension, long removeAt) {}

    private SableConstructs() {
    }

    /** Assembles the given blocks into a construct, frozen where they stand. */
    public static Optional<UUID> assembleDesign(ServerLevel level, List<BlockPos> blocks, UUID owner, int slot) {
        // Empty input or no container gives no construct.
        if (blocks.isEmpty()) return Optional.empty();
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return Optional.empty();
        BoundingBox3i box = BoundingBox3i.from(blocks);
        BlockPos anchor = blocks.getFirst();
        // The cache is cleared before assembly so plot chunks are not served stale.
        forgetCachedChunks(level);
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(level, anchor, blocks, box);
        // Held designing, the form starts 4 ticks from now and lasts 16.
        UUID id = claim(level, subLevel, owner, slot, true, 4, 16, null);
        // Hold it exactly where it stands.
        BlockPos middle = subLevel.getPlot().getCenterBlock();
        freeze(level, subLevel, new Hold(
            new org.joml.Vector3d(middle.getX() + 0.5, middle.getY() + 0.5, middle.getZ() + 0.5),
            new org.joml.Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5),
            new Quaterniond()));
        return Optional.of(id);
    }

    /** Builds a blueprint into a new construct at {@code center}. */
    public static Optional<UUID> spawn(ServerLevel level, Blueprint blueprint, Vec3 center, float turnDegrees, UUID owner, int slot, boolean designing) {
        return spawn(level, blueprint, center, turnDegrees, owner, slot, designing, null);
    }

    /** The same, in a given band. */
    public static Optional<UUID> spawn(ServerLevel level, Blueprint blueprint, Vec3 center, float turnDegrees, UUID owner, int slot, boolean designing, @Nullable Spectrum band) {
        return spawn(level, blueprint, center, false, turnDegrees, owner, slot, designing, band);
    }

    /** The same, with the settled centre of mass placed onto {@code center}. */
    public static Optional<UUID> spawnCentred(ServerLevel level, Blueprint blueprint, Vec3 center, float turnDegrees, UUID owner, int slot, boolean designing) {
        return spawn(level, blueprint, center, true, turnDegrees, owner, slot, designing, null);
    }

    /**
     * The order of steps matters: allocate the body, make chunks, write blocks, glue, bring to
     * life, place the body, tie ropes, claim, then freeze. Returns empty only when the level has
     * no sub-level container.
     */
    private static Optional<UUID> spawn(ServerLevel level, Blueprint blueprint, Vec3 center, boolean centred, float turnDegrees, UUID owner, int slot, boolean designing, @Nullable Spectrum band) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return Optional.empty();

        // Blueprints are drawn facing +Z; turn the whole thing by the given yaw.
        Quaterniond turn = new Quaterniond().rotateY(Math.toRadians(-turnDegrees));
        // The yaw is negated because Minecraft yaw turns clockwise seen from above, while rotateY
        // turns counter-clockwise. A yaw of 90 maps +Z to -X, which is where Minecraft yaw 90
        // faces.
        dev.ryanhcode.sable.companion.math.Pose3d pose = new dev.ryanhcode.sable.companion.math.Pose3d();
        pose.position().set(center.x, center.y, center.z);
        pose.orientation().set(turn);
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = (dev.ryanhcode.sable.sublevel.ServerSubLevel) container.allocateNewSubLevel(pose);
        dev.ryanhcode.sable.sublevel.plot.LevelPlot plot = subLevel.getPlot();

        Vec3i size = blueprint.size();
        // Integer halving centres the blueprint on the plot's centre block. Size 5 spans offsets
        // -2..+2, and size 4 spans -2..+1.
        BlockPos corner = plot.getCenterBlock().offset(-size.getX() / 2, -size.getY() / 2, -size.getZ() / 2);

        // Every chunk the blueprint covers must exist in the plot.
        for (int cx = corner.getX() >> 4; cx <= (corner.getX() + size.getX() - 1) >> 4; cx++) {
            for (int cz = corner.getZ() >> 4; cz <= (corner.getZ() + size.getZ() - 1) >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Only missing chunks are made, so existing chunk contents in the plot are kept.
                if (plot.getChunkHolder(plot.toLocal(chunk)) == null) plot.newEmptyChunk(chunk);
            }
        }
        // The cache is cleared after the new chunks exist so later getChunk calls see them.
        forgetCachedChunks(level);

        // Blocks are written straight into the chunks, their block snapshots
        // discarded; nothing runs until all of them are in place.
        List<BlockPos> placed = new ArrayList<>(blueprint.parts().size());
        // Snapshot capture is switched on around the raw chunk writes so each block's own
        // placement logic is held back. It is run by hand through onPlace further down, once every
        // part exists.
        level.captureBlockSnapshots = true;
        try {
            // The rule held here is that placed.get(i) is always the position of
            // blueprint.parts().get(i). Every part adds exactly one entry in order, and the glue,
            // bring-to-life and rope loops all depend on that pairing.
            for (Blueprint.Part part : blueprint.parts()) {
                BlockPos pos = corner.offset(part.pos());
                LevelChunk chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                // The false marks the write as not a move. No neighbour updates run yet.
                chunk.setBlockState(pos, HardLight.emptied(part.state()), false);
                BlockEntity entity = level.getBlockEntity(pos);
                if (entity != null && part.data() != null) {
                    entity.loadWithComponents(HardLight.placed(part.data(), pos, subLevel.getUniqueId()), level.registryAccess());
                }
                placed.add(pos);
            }
        } finally {
            level.captureBlockSnapshots = false;
            // The finally turns capture off and drops what was captured even if a part throws.
            // Otherwise later block changes in this level would keep being captured.
            level.capturedBlockSnapshots.clear();
        }
        // Air stands as the old state, so every part is treated as freshly placed into empty
        // space.
        BlockState air = Blocks.AIR.defaultBlockState();

        // Glue goes back once both its ends exist.
        for (int i = 0; i < placed.size(); i++) {
            for (BlockPos[] glue : HardLight.glueOf(blueprint.parts().get(i).data())) {
                level.addFreshEntity(new com.simibubi.create.content.contraptions.glue.SuperGlueEntity(level, com.simibubi.create.content.contraptions.glue.SuperGlueEntity.span(placed.get(i).offset(glue[0]), placed.get(i).offset(glue[1]))));
            }
        }

        // Each part is brought to life once all of them exist, so neighbour
        // updates find their neighbours. While this runs, the sub-level counts
        // as forming.
        forming = subLevel.getUniqueId();
        // From here to the finally, forming names this sub-level, so isHardLight already answers
        // true for its blocks. claim only writes the construct data at the end of spawn. The
        // finally clears forming even when a part throws.
        int i = 0;
        try {
            for (; i < placed.size(); i++) {
                BlockPos pos = placed.get(i);
                Blueprint.Part part = blueprint.parts().get(i);
                BlockEntity entity = level.getBlockEntity(pos);
                HardLight.empty(level, pos, entity);
                HardLight.keepFuze(level, entity, part.data(), owner, (band != null ? band : GLRegistries.GREEN.get()).hardLight());
                BlockState state = level.getBlockState(pos);
                state.onPlace(level, pos, air, false);
                dev.ryanhcode.sable.api.SubLevelAssemblyHelper.markAndNotifyBlock(level, pos, level.getChunkAt(pos), air, state, 3, 512);
                // Machines flagged in the blueprint are kicked at once and then retried for up to
                // 100 ticks of game time by retryRestarts.
                if (part.data() != null && part.data().getBoolean(RESTART)) {
                    restart(entity);
                    RESTARTING.put(new Restart(level.dimension(), pos.immutable()), level.getGameTime() + RESTART_TICKS);
                }
            }
        } finally {
            // forming holds a single id, so a spawn started inside this loop would clear it for
            // the outer one.
            forming = null;
        }

        // With centred, the settled centre of mass is moved onto the spot
        // instead of the blueprint's own middle.
        org.joml.Vector3d middle = new org.joml.Vector3d(
            corner.getX() + size.getX() / 2.0, corner.getY() + size.getY() / 2.0, corner.getZ() + size.getZ() / 2.0);
        org.joml.Vector3d at = new org.joml.Vector3d(center.x, center.y, center.z);
        // settledCentre is null until the rotation point has caught up with the centre of mass,
        // and the blueprint middle is used instead in that case. mass.sub changes the returned
        // copy, not the tracker's value.
        org.joml.Vector3d mass = centred ? settledCentre(subLevel) : null;
        if (mass != null) at.add(turn.transform(mass.sub(middle)));
        subLevel.updateLastPose();
        // The physics body is moved, and the logical pose is set to match so readers in the same
        // tick see the new place.
        container.physicsSystem().getPipeline().teleport(subLevel, at, turn);
        subLevel.logicalPose().position().set(at);
        subLevel.logicalPose().orientation().set(turn);

        // Ropes are tied once the body is in place.
        for (int index = 0; index < placed.size(); index++) {
            BlockPos pos = placed.get(index);
            HardLight.ropeOf(blueprint.parts().get(index).data()).ifPresent(to -> tieRope(level, pos, pos.offset(to)));
        }
        // Claiming comes last, after the blocks live and the body is placed. The form starts now
        // (delay 0) and lasts lightTicks of the part count.
        UUID id = claim(level, subLevel, owner, slot, designing, 0, lightTicks(blueprint.parts().size()), band);
        // Only a designing spawn is held. The hold pins the blueprint's middle to the given centre
        // in the spawn's turn.
        if (designing) freeze(level, subLevel, new Hold(middle, new org.joml.Vector3d(center.x, center.y, center.z), turn));
        return Optional.of(id);
    }

    private static UUID claim(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, UUID owner, int slot, boolean designing, int formDelay, int formTicks, @Nullable Spectrum band) {
        return claim(level, subLevel, owner, slot, designing, formDelay, formTicks, band, null);
    }

    /**
     * Writes a fresh construct tag, marks the id live and tells the listener. Any earlier tag
     * under TAG is replaced whole, so its dissolving fields and turnedBy link are dropped.
     */
    private static UUID claim(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, UUID owner, int slot, boolean designing, int formDelay, int formTicks, @Nullable Spectrum band, @Nullable Spectrum second) {
        // The rest of the user data is copied over, so data other mods keep under other keys
        // survives.
        CompoundTag data = subLevel.getUserDataTag() != null ? subLevel.getUserDataTag().copy() : new CompoundTag();
        CompoundTag tag = new CompoundTag();
        tag.putUUID("owner", owner);
        // With no band given, the owner's own light is used, or green when the owner is offline.
        tag.putString("band", (band != null ? band : lightOf(level, owner)).name());
        // With a band given, the second light is the one passed in.
        Spectrum half = band != null ? second : findSecondLight(level, owner);
        // With a band given and no second, no band2 is written even when the owner wears two
        // lights.
        if (half != null) tag.putString("band2", half.name());
        tag.putInt("slot", slot);
        tag.putBoolean("designing", designing);
        tag.putLong("formed", level.getGameTime() + formDelay);
        tag.putInt("formTicks", formTicks);
        data.put(TAG, tag);
        subLevel.setUserDataTag(data);
        subLevel.setName("Construct");
        LIVE.add(subLevel.getUniqueId());
        onChange.accept(level);
        return subLevel.getUniqueId();
    }

    /** Told whenever the constructs of a level change. */
    private static java.util.function.Consumer<ServerLevel> onChange = l -> {};

    /** Sets the listener told when constructs change. */
    public static void onChange(java.util.function.Consumer<ServerLevel> listener) {
        // Only one listener is kept. A new one replaces the last.
        onChange = listener;
    }

    /** The owner's second light, when they wear two. */
    @Nullable
    private static Spectrum findSecondLight(ServerLevel level, UUID owner) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        RingState state = player != null ? RingService.worn(player) : null;
        if (state == null) return null;
        java.util.List<Spectrum> bands = LightPowers.bands(state);
        // The second band is the one at index 1.
        return bands.size() > 1 ? bands.get(1) : null;
    }

    /** Whether a plot x belongs to the second half of a build this wide. */
    public static boolean isSecondHalf(int x, int middleX) {
        // 2x + 1 >= m is the same test as x + 0.5 >= m / 2, so the column's centre must lie at or
        // past the halfway mark. For m = 10, x = 4 gives 9 and is first half, while x = 5 gives 11
        // and is second half. For m = 9 the middle column x = 4 gives 9 and counts as second half.
        return 2 * x + 1 >= middleX;
    }

    /** The owner's light, or green when they are not online. */
    private static Spectrum lightOf(ServerLevel level, UUID owner) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        return player != null ? LightPowers.lightOf(player) : GLRegistries.GREEN.get();
    }

    /** Freezes a construct where it is for designing, or lets it go. */
    public static void setDesigning(ServerLevel level, UUID id, boolean designing) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        if (subLevel == null) return;
        HardLightWalkers.designing(level, subLevel, designing);
        CompoundTag data = subLevel.getUserDataTag();
        if (data != null && data.contains(TAG)) {
            data.getCompound(TAG).putBoolean("designing", designing);
        }
        // freeze does nothing when already held, so the old hold stays.
        if (designing) freeze(level, subLevel, here(subLevel));
        else unfreeze(level, subLevel);
        setTurnedDesigning(level, id, designing);
        onChange.accept(level);
    }

    private static void freeze(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, Hold hold) {
        var container = SubLevelContainer.getContainer(level);
        // A held body keeps its joint. A body only waiting gets its pending hold replaced.
        if (container == null || FROZEN.containsKey(subLevel.getUniqueId())) return;
        // The joint is made in holdStill, once the body has settled.
        container.physicsSystem().getPipeline().resetVelocity(subLevel);
        // The joint is made in holdStill, once the centre settles.
        TO_FREEZE.put(subLevel.getUniqueId(), hold);
    }

    /**
     * The current pose: rotation point as the plot point and position as the world point, so
     * freezing keeps the body where it is.
     */
    private static Hold here(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        var pose = subLevel.logicalPose();
        return new Hold(new org.joml.Vector3d(pose.rotationPoint()), new org.joml.Vector3d(pose.position()),
            new Quaterniond(pose.orientation()));
    }

    /**
     * The centre of mass, but only once the pose's rotation point has caught
     * up with it.
     */
    @Nullable
    private static org.joml.Vector3d settledCentre(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        org.joml.Vector3dc centre = subLevel.getMassTracker().getCenterOfMass();
        // Per-component match within 1e-9. A copy is returned so callers may change it.
        return centre != null && subLevel.logicalPose().rotationPoint().equals(centre, 1.0e-9) ? new org.joml.Vector3d(centre) : null;
    }

    /** A fixed joint pinning the hold's plot point to its world point, without contacts. */
    private static dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle joint(
            dev.ryanhcode.sable.api.physics.PhysicsPipeline pipeline,
            dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, Hold hold) {
        var joint = pipeline.addConstraint(null, subLevel,
            new FixedConstraintConfiguration(
                new org.joml.Vector3d(hold.world()), new org.joml.Vector3d(hold.plot()),
                new Quaterniond(hold.orientation())));
        // Contacts are off between the joined bodies.
        joint.setContactsEnabled(false);
        return joint;
    }

    private static void unfreeze(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        TO_FREEZE.remove(subLevel.getUniqueId());
        Frozen frozen = FROZEN.remove(subLevel.getUniqueId());
        // A body that was only waiting has no joint to remove and is not woken.
        if (frozen == null) return;
        frozen.joint().remove();
        var container = SubLevelContainer.getContainer(level);
        if (container != null) container.physicsSystem().getPipeline().wakeUp(subLevel);
    }

    /**
     * Joins waiting bodies to their holds once they have settled, remakes a
     * joint when the centre of mass moves, and snaps a body back to its hold
     * when it drifts too far.
     */
    private static void holdStill(ServerLevel level) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        var pipeline = container.physicsSystem().getPipeline();
        // Entries are copied since they are removed in the loop. A body that never settles waits
        // on.
        for (var waiting : List.copyOf(TO_FREEZE.entrySet())) {
            dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, waiting.getKey());
            org.joml.Vector3d centre = subLevel != null ? settledCentre(subLevel) : null;
            if (centre == null) continue;
            pipeline.resetVelocity(subLevel);
            // frame is the centre the joint was made for.
            FROZEN.put(waiting.getKey(), new Frozen(joint(pipeline, subLevel, waiting.getValue()), waiting.getValue(), centre));
            TO_FREEZE.remove(waiting.getKey());
        }
        for (var held : FROZEN.entrySet()) {
            dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, held.getKey());
            org.joml.Vector3d centre = subLevel != null ? settledCentre(subLevel) : null;
            if (centre == null) continue;
            Frozen frozen = held.getValue();
            Hold hold = frozen.hold();
            // A moved centre remakes the joint, and the drift test waits a tick.
            if (!centre.equals(frozen.frame(), 1.0e-9)) {
                // The centre of mass moved: the joint is remade for the new one.
                frozen.joint().remove();
                held.setValue(new Frozen(joint(pipeline, subLevel, hold), hold, centre));
                continue;
            }
            var pose = subLevel.logicalPose();
            // Squared distances are compared, so the body is snapped back only once its plot point
            // is more than LOST (2 blocks) from the world point.
            if (pose.transformPosition(hold.plot(), new org.joml.Vector3d()).distanceSquared(hold.world()) > LOST * LOST) {
                // This is where the centre of mass must sit for the hold's plot point to land on
                // its world point, which is world + R(centre - plot). With no turn, plot x 10.5,
                // centre x 12.5 and world x 100.5, the centre goes to 102.5.
                org.joml.Vector3d position = hold.orientation().transform(new org.joml.Vector3d(centre).sub(hold.plot())).add(hold.world());
                pipeline.teleport(subLevel, position, hold.orientation());
                pipeline.resetVelocity(subLevel);
            }
        }
    }

    /** A copy of a body, or the block that refused to be copied. */
    public record Copy(Optional<Blueprint> blueprint, @Nullable BlockState refused) {
        @Nullable
        public BlockState refused() {
            return refused;
        }
    }

    /** A copy without a standing point. */
    public static Copy copy(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, float yaw) {
        return copy(level, subLevel, null, yaw);
    }

    /**
     * Copies the body's blueprint, or reports the first block that may not be
     * copied. With {@code feet}, the blueprint keeps where they stand in the
     * plot; {@code yaw} is taken relative to the body's own turn.
     */
    public static Copy copy(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, @Nullable Vec3 feet, float yaw) {
        // Insertion order is kept: plot blocks first, then contraptions, then turned bodies. This
        // fixes which part glue() finds first and the order handed to the blueprint.
        Map<BlockPos, Blueprint.Part> parts = new LinkedHashMap<>();
        dev.ryanhcode.sable.sublevel.plot.LevelPlot plot = subLevel.getPlot();
        for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder : plot.getLoadedChunks()) {
            BoundingBox3ic box = holder.getBoundingBox();
            if (box == null || box == BoundingBox3i.EMPTY) continue;
            for (int x = box.minX(); x <= box.maxX(); x++)
                for (int y = box.minY(); y <= box.maxY(); y++)
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        // The holder's box has x and z local to the chunk and y absolute, so only
                        // x and z are shifted.
                        BlockPos pos = new BlockPos(x + holder.getPos().getMinBlockX(), y, z + holder.getPos().getMinBlockZ());
                        BlockState state = level.getBlockState(pos);
                        // Air and left-out blocks are skipped before the allowed check, so they
                        // never refuse a copy.
                        if (state.isAir() || HardLight.leftOut(state)) continue;
                        // The first disallowed block ends the copy. Parts gathered so far are
                        // thrown away.
                        if (!HardLight.allowed(level, pos, state)) return new Copy(Optional.empty(), state);
                        BlockEntity entity = level.getBlockEntity(pos);
                        CompoundTag data = entity != null ? HardLight.settings(entity) : null;
                        // A mirrored pulley is copied settled.
                        if (entity instanceof com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity pulley && pulley.getMirrorParent() != null && data != null) settle(data);
                        // A mirrored pulley with settings is settled before it is stored.
                        parts.put(pos, new Blueprint.Part(pos, HardLight.copied(state), data));
                    }
        }
        // Contraptions go before turned bodies, because copyTurned looks up bearings among the
        // parts, and those may include blocks laid from contraptions.
        BlockState refused = copyContraptions(level, plot, parts);
        if (refused != null) return new Copy(Optional.empty(), refused);
        // Depth 0 uses the identity map, since the body's own plot positions are already the
        // blueprint positions. The keys are copied first because copyTurned adds to parts.
        refused = copyTurned(level, subLevel, List.copyOf(parts.keySet()), p -> p, parts, 0);
        if (refused != null) return new Copy(Optional.empty(), refused);
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds != null && bounds != BoundingBox3i.EMPTY) {
            // Plot bounds are inclusive block indices, hence the +1 on the maxima.
            AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1);
            // Only glue inside this body counts, since the box may overlap other sub-levels'
            // plots.
            for (com.simibubi.create.content.contraptions.glue.SuperGlueEntity glue : level.getEntitiesOfClass(com.simibubi.create.content.contraptions.glue.SuperGlueEntity.class, box, g -> dev.ryanhcode.sable.Sable.HELPER.getContaining(level, g.blockPosition()) == subLevel)) {
                glue(parts, glue.getBoundingBox());
            }
        }
        // Controllers, springs, ropes and track curves only keep links to
        // parts that were copied too.
        for (Blueprint.Part part : parts.values()) HardLight.keepController(part.data(), part.pos(), parts::containsKey);
        // Runs after every part is known, so links are judged against the whole copy.
        keepPartnerLinks(level, subLevel, parts);
        // The standing point is taken from world into plot space.
        Vec3 stand = feet != null ? subLevel.logicalPose().transformPositionInverse(feet) : null;
        // The yaw is kept relative to the body's turn and wrapped into [-180, 180). A yaw of 10 on
        // a body at 350 gives -340, which wraps to 20.
        return new Copy(Blueprint.of(new ArrayList<>(parts.values()), Mth.wrapDegrees(yaw - yaw(subLevel)), stand).result(), null);
    }

    /** The body's turn around the up axis, in Minecraft's degrees. */
    public static float yaw(dev.ryanhcode.sable.sublevel.SubLevel subLevel) {
        org.joml.Quaterniondc orientation = subLevel.logicalPose().orientation();
        // The front is the plot's +Z turned by the body. atan2(-x, z) gives 0 facing +Z and 90
        // facing -X, which matches Minecraft yaw.
        org.joml.Vector3d front = orientation.transform(new org.joml.Vector3d(0, 0, 1));
        // With the front almost vertical (horizontal length under 0.001), its yaw is unreliable,
        // so the side axis is used instead. At no turn the side is +X, and that also gives 0.
        if (front.x * front.x + front.z * front.z > 0.000001) {
            return (float) Math.toDegrees(Math.atan2(-front.x, front.z));
        }
        org.joml.Vector3d side = orientation.transform(new org.joml.Vector3d(1, 0, 0));
        return (float) Math.toDegrees(Math.atan2(side.z, side.x));
    }

    /**
     * Springs and ropes keep their link only when both their ends are copied
     * from this body. Springs left without a linked partner are dropped, and
     * track curves keep only the far ends that were copied.
     */
    private static void keepPartnerLinks(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, Map<BlockPos, Blueprint.Part> parts) {
        UUID body = subLevel.getUniqueId();
        for (Blueprint.Part part : List.copyOf(parts.values())) {
            BlockPos pos = part.pos();
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity instanceof dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity spring && part.state().getBlock() instanceof dev.simulated_team.simulated.content.blocks.spring.SpringBlock) {
                dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity partner = spring.getPairedSpring();
                // The link is kept only when the partner sits in this same body and was copied.
                if (partner != null && body.equals(spring.getPartnerSubLevelID()) && parts.containsKey(partner.getBlockPos())) {
                    parts.put(pos, new Blueprint.Part(pos, part.state(), HardLight.keepPartner(part.data(), pos, partner.getBlockPos())));
                }
                continue;
            }
            if (entity instanceof dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity holder && holder.getBehavior() != null && holder.getBehavior().ownsRope()) {
                dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand strand = holder.getBehavior().getOwnedStrand();
                dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment end = strand != null ? strand.getAttachment(dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint.END) : null;
                // A rope is kept only when its END is in this body and that block was copied.
                if (end != null && body.equals(end.subLevelID()) && parts.containsKey(end.blockAttachment())) {
                    parts.put(pos, new Blueprint.Part(pos, part.state(), HardLight.keepRope(part.data(), pos, end.blockAttachment())));
                }
            }
        }
        // A spring stays only if its stored partner offset points at a copied spring that itself
        // kept a partner. Springs whose link was not kept above are dropped.
        parts.values().removeIf(part -> part.state().getBlock() instanceof dev.simulated_team.simulated.content.blocks.spring.SpringBlock
            && HardLight.partnerOf(part.data()).map(from -> parts.get(part.pos().offset(from))).filter(partner -> partner.state().getBlock() instanceof dev.simulated_team.simulated.content.blocks.spring.SpringBlock && HardLight.partnerOf(partner.data()).isPresent()).isEmpty());
        for (Blueprint.Part part : parts.values()) {
            // Track curves keep only far ends that are copied track blocks.
            HardLight.keepCurves(part.data(), part.pos(), at -> parts.containsKey(at) && parts.get(at).state().getBlock() instanceof com.simibubi.create.content.trains.track.ITrackBlock);
        }
    }

    /** Ties a rope between two rope holders through their behaviours. */
    private static void tieRope(ServerLevel level, BlockPos from, BlockPos to) {
        // Only two rope holders that both have behaviours are tied.
        if (level.getBlockEntity(from) instanceof dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity start
            && level.getBlockEntity(to) instanceof dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity end
            && start.getBehavior() != null && end.getBehavior() != null) {
            start.getBehavior().createRope(end.getBehavior(), false);
        }
    }

    /**
     * Copies the contraptions moved by the plot's machines, laid back into
     * place, with their machines stopped.
     *
     * @return the block that could not be copied, or null if all could.
     */
    @Nullable
    private static BlockState copyContraptions(ServerLevel level, dev.ryanhcode.sable.sublevel.plot.LevelPlot plot, Map<BlockPos, Blueprint.Part> parts) {
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds == null || bounds == BoundingBox3i.EMPTY) return null;
        // Linear actuators are set back to their offset before anything is read.
        for (BlockPos machine : List.copyOf(parts.keySet())) {
            // Actuators are reset to their offset before any contraption position is read, because
            // the transforms below depend on it.
            if (level.getBlockEntity(machine) instanceof LinearActuatorBlockEntity actuator && actuator.movedContraption != null) {
                ((LinearActuatorBlockEntityInvoker) actuator).createlanterns$resetContraptionToOffset();
            }
        }
        final java.util.List<com.simibubi.create.content.contraptions.AbstractContraptionEntity> roots = movingContraptions(level, bounds, parts.keySet());
        for (com.simibubi.create.content.contraptions.AbstractContraptionEntity entity : roots) {
            com.simibubi.create.content.contraptions.Contraption contraption = entity.getContraption();
            BlockPos controller;
            com.simibubi.create.content.contraptions.StructureTransform transform;
            if (entity instanceof com.simibubi.create.content.contraptions.ControlledContraptionEntity) {
                io.github.priteto.createlanterns.mixin.ControlledContraptionEntityAccessor controlled = (io.github.priteto.createlanterns.mixin.ControlledContraptionEntityAccessor) entity;
                controller = controlled.createlanterns$controllerPos();
                BlockEntity machine = level.getBlockEntity(controller);
                // Clockwork and windmill bearings are laid at their anchor with no turn. Other
                // controlled machines use their own transform.
                transform = machine instanceof com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity || machine instanceof com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity
                    ? new com.simibubi.create.content.contraptions.StructureTransform(net.minecraft.core.BlockPos.containing(entity.getAnchorVec().add(0.5, 0.5, 0.5)), 0, 0, 0)
                    : controlled.createlanterns$makeStructureTransform();
            } else if (CannonMounts.findMountPos(entity) != null) {
                controller = CannonMounts.findMountPos(entity);
                // Laid at its anchor, unturned.
                transform = new com.simibubi.create.content.contraptions.StructureTransform(
                    net.minecraft.core.BlockPos.containing(entity.getAnchorVec().add(0.5, 0.5, 0.5)), 0, 0, 0);
                CannonMounts.keepLoaded(contraption, level.registryAccess());
            } else {
                // Only gantries reach this branch, since movingContraptions lets no other kind
                // through. The controller is where the contraption's origin lands.
                transform = ((io.github.priteto.createlanterns.mixin.GantryContraptionEntityAccessor) entity).createlanterns$makeStructureTransform();
                controller = transform.apply(net.minecraft.core.BlockPos.ZERO);
            }
            // A one-element array lets lay report back whether the head is home.
            boolean[] headHome = {false};
            BlockState refused = lay(level, contraption, transform, parts, at -> at.equals(controller), headHome);
            if (refused != null) return refused;
            // Stabilized cabins ride the root as contraptions of their own.
            java.util.Map<java.util.UUID, BlockFace> carried = ((io.github.priteto.createlanterns.mixin.ContraptionAccessor) contraption).createlanterns$stabilizedSubContraptions();
            for (net.minecraft.world.entity.Entity passenger : entity.getPassengers()) {
                if (passenger instanceof com.simibubi.create.content.contraptions.OrientedContraptionEntity cabin && carried.containsKey(cabin.getUUID()) && cabin.getContraption() != null) {
                    net.minecraft.core.BlockPos hangs = transform.apply(carried.get(cabin.getUUID()).getConnectedPos());
                    // The cabin is laid hanging from its connection, turned back by its yaw less
                    // its initial yaw. Its home test never matches.
                    com.simibubi.create.content.contraptions.StructureTransform hanging = new com.simibubi.create.content.contraptions.StructureTransform(hangs, 0, -cabin.yaw + cabin.getInitialYaw(), 0);
                    refused = lay(level, cabin.getContraption(), hanging, parts, at -> false, new boolean[1]);
                    if (refused != null) return refused;
                }
            }
            // The machine itself is copied stopped; a pulley's rope reaches
            // down to where the contraption hangs.
            Blueprint.Part machine = parts.get(controller);
            // The rope runs from just below the pulley down to just above the contraption's
            // origin. With the pulley at y 70 and the origin at 64, there are 5 blocks at 69..65,
            // with the magnet at 65. With the origin directly below or higher, there is no rope.
            int ropeLength = controller.getY() - transform.apply(net.minecraft.core.BlockPos.ZERO).getY() - 1;
            // No part exists when the controller was not copied, for example a gantry's origin
            // outside the plot.
            if (machine != null) stopped(controller, machine, headHome[0], ropeLength, parts);
        }
        return null;
    }

    /**
     * The contraptions moved by the given machines, and the gantries near the
     * plot, that belong to the copy.
     */
    private static List<AbstractContraptionEntity> movingContraptions(ServerLevel level, BoundingBox3ic bounds, Collection<BlockPos> machines) {
        // A linked set drops duplicates, such as a gantry reached both by box and by machine. The
        // same entity is then never laid twice.
        Set<AbstractContraptionEntity> moving = new LinkedHashSet<>();
        for (BlockPos pos : machines) {
            BlockEntity machine = level.getBlockEntity(pos);
            if (machine instanceof LinearActuatorBlockEntity actuator) {
                moving.add(actuator.movedContraption);
            } else if (machine instanceof MechanicalBearingBlockEntity bearing) {
                moving.add(bearing.getMovedContraption());
            } else if (machine instanceof ClockworkBearingBlockEntityAccessor clock) {
                moving.add(clock.createlanterns$hourHand());
                moving.add(clock.createlanterns$minuteHand());
            } else if (CannonMounts.is(machine)) {
                moving.add(CannonMounts.mounted(machine));
            }
        }
        // The box grows by 2 blocks to take in gantries just outside the plot. These are not
        // filtered by sub-level.
        AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1).inflate(2.0);
        moving.addAll(level.getEntitiesOfClass(GantryContraptionEntity.class, box));
        // Machines with nothing moved give null entries, and these are removed here.
        moving.remove(null);
        List<AbstractContraptionEntity> found = new ArrayList<>();
        for (AbstractContraptionEntity entity : moving) {
            if (!entity.isAlive() || entity.getContraption() == null) continue;
            if (entity instanceof ControlledContraptionEntity) {
                BlockPos controller = ((ControlledContraptionEntityAccessor) entity).createlanterns$controllerPos();
                // A controlled contraption belongs to the copy only when its controller was copied
                // and is a kind that is copied stopped.
                if (controller == null || !machines.contains(controller) || !needsGameRestart(level.getBlockEntity(controller))) continue;
            } else if (CannonMounts.findMountPos(entity) != null
                ? !machines.contains(CannonMounts.findMountPos(entity))
                : !(entity instanceof GantryContraptionEntity)) {
                // Otherwise the contraption must sit on a copied mount, or, with no mount, be a
                // gantry.
                continue;
            }
            found.add(entity);
        }
        return found;
    }

    /**
     * How many solid blocks a construct has: its own, those of the
     * contraptions it moves, and those of its turned bodies without their
     * plates.
     */
    public static int partCount(ServerLevel level, UUID id) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        if (subLevel == null) return 0;
        java.util.Set<BlockPos> own = blocks(level, id).keySet();
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        // No own blocks or no bounds: only the own count is given.
        if (own.isEmpty() || bounds == null || bounds == BoundingBox3i.EMPTY) return own.size();
        int count = own.size();
        for (com.simibubi.create.content.contraptions.AbstractContraptionEntity entity : movingContraptions(level, bounds, own)) {
            count += solid(entity.getContraption());
            Map<UUID, BlockFace> carried = ((ContraptionAccessor) entity.getContraption()).createlanterns$stabilizedSubContraptions();
            for (net.minecraft.world.entity.Entity passenger : entity.getPassengers()) {
                if (passenger instanceof com.simibubi.create.content.contraptions.OrientedContraptionEntity cabin && carried.containsKey(cabin.getUUID()) && cabin.getContraption() != null) {
                    count += solid(cabin.getContraption());
                }
            }
        }
        // Each turned body's plates are taken off, since a copy never takes the plate. This
        // recurses down the turn chain.
        for (UUID turned : findTurnedBodies(level, id)) count += partCount(level, turned) - plates(level, turned);
        return count;
    }

    /**
     * Air in a contraption is not counted.
     */
    private static int solid(com.simibubi.create.content.contraptions.Contraption contraption) {
        int count = 0;
        for (StructureTemplate.StructureBlockInfo block : contraption.getBlocks().values()) {
            if (!block.state().isAir()) count++;
        }
        return count;
    }

    /**
     * Lays a contraption's blocks into the parts through {@code transform},
     * and its glue with them. {@code headHome} is set when a block other than
     * a piston pole lands where {@code home} says.
     *
     * @return the block that could not be copied, or null if all could.
     */
    @Nullable
    private static BlockState lay(ServerLevel level, com.simibubi.create.content.contraptions.Contraption contraption, com.simibubi.create.content.contraptions.StructureTransform transform, Map<BlockPos, Blueprint.Part> parts, Predicate<BlockPos> home, boolean[] headHome) {
        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> block : contraption.getBlocks().entrySet()) {
            BlockPos pos = transform.apply(block.getKey());
            BlockState state = CannonMounts.laid(transform.apply(block.getValue().state()));
            // The home test runs before the skips, so a block at home counts even when an existing
            // part already fills that spot.
            if (home.test(pos) && !state.isAir() && !MechanicalPistonBlock.isExtensionPole(state)) headHome[0] = true;
            // Blocks already copied win over contraption blocks at the same spot.
            if (state.isAir() || HardLight.leftOut(state) || parts.containsKey(pos)) continue;
            if (!HardLight.allowed(level, pos, state)) return state;
            // The contraption's stored data is copied before settings work on it, so the live
            // contraption is untouched.
            CompoundTag data = block.getValue().nbt() != null ? HardLight.settings(block.getValue().nbt().copy()) : null;
            HardLight.remapController(data, transform::apply);
            CannonMounts.clearAssembledSettings(state, data);
            // Empty data becomes null, the same as a block without an entity.
            if (data != null && data.isEmpty()) data = null;
            parts.put(pos, new Blueprint.Part(pos, HardLight.copied(state), data));
        }
        for (AABB box : ((io.github.priteto.createlanterns.mixin.ContraptionAccessor) contraption).createlanterns$superglue()) {
            // Both corners go through the transform. AABB sorts its corners, so a turn that swaps
            // min and max still gives a valid box.
            glue(parts, new AABB(transform.apply(new Vec3(box.minX, box.minY, box.minZ)), transform.apply(new Vec3(box.maxX, box.maxY, box.maxZ))));
        }
        return null;
    }

    /** A sub-level's glue, carried over by whatever map its blocks travelled under. */
    private static void copyGlue(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel body, java.util.function.UnaryOperator<BlockPos> laid, Map<BlockPos, Blueprint.Part> parts) {
        BoundingBox3ic bounds = body.getPlot().getBoundingBox();
        if (bounds == null || bounds == BoundingBox3i.EMPTY) return;
        AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1);
        for (com.simibubi.create.content.contraptions.glue.SuperGlueEntity glue : level.getEntitiesOfClass(com.simibubi.create.content.contraptions.glue.SuperGlueEntity.class, box, g -> dev.ryanhcode.sable.Sable.HELPER.getContaining(level, g.blockPosition()) == body)) {
            AABB span = glue.getBoundingBox();
            // Each face is pulled 0.01 inward so a box ending exactly on a block boundary does not
            // reach the next block. A span of [3, 5) covers blocks 3 and 4.
            BlockPos min = laid.apply(BlockPos.containing(span.minX + 0.01, span.minY + 0.01, span.minZ + 0.01));
            BlockPos max = laid.apply(BlockPos.containing(span.maxX - 0.01, span.maxY - 0.01, span.maxZ - 0.01));
            // The mapped corners are rebuilt into a whole-block box in the new place.
            glue(parts, new AABB(Vec3.atLowerCornerOf(min), Vec3.atLowerCornerOf(max).add(1, 1, 1)));
        }
    }

    /** Records a glue box on the first copied part inside it. */
    private static void glue(Map<BlockPos, Blueprint.Part> parts, AABB box) {
        // Only the first copied part in the box, in betweenClosed order, carries the glue. If no
        // part lies inside, the glue is dropped.
        BlockPos min = BlockPos.containing(box.minX + 0.01, box.minY + 0.01, box.minZ + 0.01);
        BlockPos max = BlockPos.containing(box.maxX - 0.01, box.maxY - 0.01, box.maxZ - 0.01);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            Blueprint.Part part = parts.get(pos);
            if (part == null) continue;
            // Offsets are stored relative to that part, which is how spawn reads them back from
            // each placed position.
            parts.put(part.pos(), new Blueprint.Part(part.pos(), part.state(), HardLight.glue(part.data(), min.subtract(part.pos()), max.subtract(part.pos()))));
            return;
        }
    }

    /**
     * Copies the bodies turned by swivel bearings, laid with their plate on
     * the bearing, and the bodies turned by those in turn.
     *
     * @return the block that could not be copied, or null if all could.
     */
    @Nullable
    private static BlockState copyTurned(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel body, java.util.Collection<BlockPos> machines, java.util.function.UnaryOperator<BlockPos> into, Map<BlockPos, Blueprint.Part> parts, int depth) {
        // Chains deeper than MAX_TURN_DEPTH (16) are cut off without refusal.
        if (depth >= MAX_TURN_DEPTH) return null;
        for (BlockPos pos : machines) {
            if (!(level.getBlockEntity(pos) instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity bearing)) continue;
            dev.ryanhcode.sable.sublevel.ServerSubLevel turned = findTurnedBody(level, bearing);
            BlockPos plate = bearing.getPlatePos();
            // The bearing's own position is mapped through into, so nested bearings find where
            // their parent body was laid.
            BlockPos home = into.apply(pos);
            Blueprint.Part machine = parts.get(home);
            // The bearing must already be a copied part. A body turned by a bearing that was not
            // copied is left out.
            if (turned == null || turned == body || plate == null || machine == null) continue;
            // Maps the turned body so its plate lands on the bearing's copied spot. With the plate
            // at (100, 64, 100) and home at (3, 1, 2), a block at (101, 65, 100) goes to (4, 2,
            // 2). The plate itself is skipped, so the bearing is not overwritten.
            java.util.function.UnaryOperator<BlockPos> laid = at -> at.subtract(plate).offset(home);
            Map<BlockPos, BlockState> blocks = blocks(level, turned.getUniqueId());
            for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
                BlockPos at = laid.apply(block.getKey());
                BlockState state = block.getValue();
                // Parts already copied win over turned-body blocks at the same spot.
                if (state.getBlock() instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock || HardLight.leftOut(state) || parts.containsKey(at)) continue;
                // The check uses the block's place in the turned body, not where it is laid.
                if (!HardLight.allowed(level, block.getKey(), state)) return state;
                BlockEntity entity = level.getBlockEntity(block.getKey());
                CompoundTag data = entity != null ? HardLight.settings(entity) : null;
                HardLight.remapController(data, laid);
                parts.put(at, new Blueprint.Part(at, HardLight.copied(state), data));
            }
            copyGlue(level, turned, laid, parts);
            // The bearing is restarted once placed, to turn its body again.
            CompoundTag data = machine.data() != null ? machine.data().copy() : new CompoundTag();
            // The bearing restarts once placed, to turn its body again.
            data.putBoolean(RESTART, true);
            parts.put(home, new Blueprint.Part(home, machine.state(), data));
            // The turned body's blocks are searched for further bearings, with laid carrying their
            // homes.
            BlockState refused = copyTurned(level, turned, blocks.keySet(), laid, parts, depth + 1);
            if (refused != null) return refused;
        }
        return null;
    }

    /** Whether a controlled contraption's machine is one that is copied stopped and restarted. */
    private static boolean needsGameRestart(@Nullable BlockEntity machine) {
        return machine instanceof com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity
            || machine instanceof com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity
            || machine instanceof com.simibubi.create.content.contraptions.piston.MechanicalPistonBlockEntity
            || machine instanceof com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;
    }

    /**
     * Copies a machine stopped: a pulley with its rope and magnet below it, a
     * piston retracted when its head was home and extended otherwise, flagged
     * for a restart.
     */
    private static void stopped(BlockPos pos, Blueprint.Part machine, boolean headHome, int length, Map<BlockPos, Blueprint.Part> parts) {
        CompoundTag data = machine.data() != null ? machine.data().copy() : new CompoundTag();
        net.minecraft.world.level.block.state.BlockState state = machine.state();
        if (state.getBlock() instanceof com.simibubi.create.content.contraptions.pulley.PulleyBlock) {
            // Rope below the pulley, the magnet at its end.
            for (int i = 1; i <= length; i++) {
                BlockPos below = pos.below(i);
                // Rope never overwrites a copied part.
                if (parts.containsKey(below)) continue;
                net.minecraft.world.level.block.state.BlockState rope = (i == length ? com.simibubi.create.AllBlocks.PULLEY_MAGNET : com.simibubi.create.AllBlocks.ROPE).getDefaultState();
                parts.put(below, new Blueprint.Part(below, rope, null));
            }
        }
        // A piston is stored retracted when a block other than a pole sat on its home, and
        // extended otherwise.
        if (state.getBlock() instanceof com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock && state.hasProperty(com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock.STATE)) {
            state = state.setValue(com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock.STATE, headHome
                    ? com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock.PistonState.RETRACTED
                    : com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock.PistonState.EXTENDED);
        }
        // The cannon-mount stop applies to any machine state. Settling and the restart flag come
        // after.
        state = CannonMounts.stopped(state);
        settle(data);
        data.putBoolean(RESTART, true);
        parts.put(pos, new Blueprint.Part(pos, state, data));
    }

    /** Clears whatever drives a machine and zeroes its angles and offsets. */
    private static void settle(CompoundTag data) {
        // These keys are written whether the machine had them or not.
        for (String key : List.of("Running", "Waiting", "NeedsContraption")) data.putBoolean(key, false);
        for (String key : List.of("Angle", "HourAngle", "MinuteAngle", "Offset")) data.putFloat(key, 0F);
        data.putInt("InitialOffset", 0);
    }

    /** Whether a machine has come back to life yet. */
    private static boolean isRestarted(@Nullable BlockEntity machine) {
        if (machine instanceof LinearActuatorBlockEntity actuator) return actuator.running;
        if (machine instanceof com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity bearing) return bearing.isRunning();
        if (machine instanceof com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity clockwork) return clockwork.isRunning();
        if (machine instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity swivel) return swivel.isAssembled();
        if (CannonMounts.is(machine)) return CannonMounts.mounted(machine) != null;
        // Unknown machines count as running, so their retries stop at once. A gantry carriage
        // never counts, so it is retried until the machine is gone or time runs out.
        return !(machine instanceof com.simibubi.create.content.contraptions.gantry.GantryCarriageBlockEntity);
    }

    /** A machine waiting to be restarted. */
    private record Restart(net.minecraft.resources.ResourceKey<Level> dimension, BlockPos pos) {}

    /** Machines to restart, and the game time to give up at. */
    private static final Map<Restart, Long> RESTARTING = new ConcurrentHashMap<>();
    /** How long a restart is retried. */
    private static final int RESTART_TICKS = 100;

    /** Restarts machines again until they run or their time is up. */
    private static void retryRestarts(ServerLevel level) {
        long now = level.getGameTime();
        for (var entry : List.copyOf(RESTARTING.entrySet())) {
            // Dimension keys are interned, so comparing them by identity is sound.
            if (entry.getKey().dimension() != level.dimension()) continue;
            BlockEntity machine = level.isLoaded(entry.getKey().pos()) ? level.getBlockEntity(entry.getKey().pos()) : null;
            // An entry goes once its machine is unloaded or gone, its time has passed, or the
            // machine runs.
            if (machine == null || now > entry.getValue() || isRestarted(machine)) { RESTARTING.remove(entry.getKey()); continue; }
            restart(machine);
        }
    }

    /** Queues a machine's assembly. */
    private static void restart(@Nullable BlockEntity machine) {
        // Only the first matching kind is queued. A swivel bearing is only queued while it is not
        // assembled.
        if (machine instanceof io.github.priteto.createlanterns.mixin.MechanicalBearingBlockEntityAccessor bearing) bearing.createlanterns$setAssembleNextTick(true);
        else if (machine instanceof io.github.priteto.createlanterns.mixin.ClockworkBearingBlockEntityAccessor clockwork) clockwork.createlanterns$setAssembleNextTick(true);
        else if (machine instanceof LinearActuatorBlockEntity actuator) actuator.assembleNextTick = true;
        else if (machine instanceof com.simibubi.create.content.contraptions.gantry.GantryCarriageBlockEntity) ((com.simibubi.create.content.contraptions.gantry.GantryCarriageBlockEntity) machine).queueAssembly();
        else if (machine instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity swivel && !swivel.isAssembled()) swivel.assembleNextTick = true;
        else if (CannonMounts.is(machine)) CannonMounts.reassemble(machine);
    }

    /** Sub-levels removed this tick: turned-body links are synced after them. */
    private static final Set<UUID> REMOVED_BODIES = ConcurrentHashMap.newKeySet();

    /** A swivel bearing on a construct assembled: its turned body joins the construct. */
    public static void assembled(ServerLevel level, dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity bearing) {
        // Only a bearing on a body turning a different body adopts.
        dev.ryanhcode.sable.sublevel.ServerSubLevel construct = containing(level, bearing.getBlockPos());
        dev.ryanhcode.sable.sublevel.ServerSubLevel turned = findTurnedBody(level, bearing);
        if (construct != null && turned != null) adopt(level, construct, turned.getUniqueId());
    }

    /** A swivel bearing on a live construct disassembles: its turned body's blocks move back onto the bearing, plate excepted. */
    public static void disassembling(ServerLevel level, dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity bearing) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel construct = containing(level, bearing.getBlockPos());
        dev.ryanhcode.sable.sublevel.ServerSubLevel turned = findTurnedBody(level, bearing);
        BlockPos plate = bearing.getPlatePos();
        // Only live constructs move the blocks back.
        if (construct == null || turned == null || plate == null || !LIVE.contains(construct.getUniqueId())) return;
        List<BlockPos> moving = new ArrayList<>();
        for (BlockPos pos : blocks(level, turned.getUniqueId()).keySet()) if (!pos.equals(plate)) moving.add(pos);
        // A body holding only its plate moves nothing.
        if (moving.isEmpty()) return;
        dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks(level, new dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform(plate, bearing.getBlockPos(), 0, net.minecraft.world.level.block.Rotation.NONE, level), moving);
    }

    /** Claims a body turned by a live construct as part of it, on the construct's clock. */
    public static void adopt(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel construct, UUID body) {
        Info info = info(construct);
        dev.ryanhcode.sable.sublevel.ServerSubLevel turned = subLevel(level, body);
        // A body that is already live is never claimed again, so adopt cannot reset its clock or
        // reparent it here.
        if (info == null || !LIVE.contains(construct.getUniqueId()) || turned == null || turned == construct || LIVE.contains(body)) return;
        claim(level, turned, info.owner(), info.slot(), info.designing(),
            (int) (info.formedAt() - level.getGameTime()), info.formTicks(), info.band(), info.second());
        // claim has just set the user data, so it is not null here.
        CompoundTag data = turned.getUserDataTag();
        data.getCompound(TAG).putUUID("turnedBy", construct.getUniqueId());
        turned.setUserDataTag(data);
        // A construct already dissolving takes the turned body with it.
        Dissolving dissolving = DISSOLVING.get(construct.getUniqueId());
        // At least one tick, so a construct already past its remove time still gives its turned
        // body a future remove time.
        if (dissolving != null) dissolveTurned(level, construct.getUniqueId(), (int) Math.max(1, dissolving.removeAt() - level.getGameTime()));
    }

    /** The body this swivel turns, if it is assembled and its plate is in that body. */
    @Nullable
    private static dev.ryanhcode.sable.sublevel.ServerSubLevel findTurnedBody(ServerLevel level, dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity bearing) {
        UUID id = bearing.getSubLevelID();
        BlockPos plate = bearing.getPlatePos();
        dev.ryanhcode.sable.sublevel.ServerSubLevel turned = id != null && plate != null && bearing.isAssembled() ? subLevel(level, id) : null;
        // The plate must be in the turned body and the bearing must not, so a bearing never counts
        // its own body as turned.
        return turned != null && containing(level, plate) == turned && containing(level, bearing.getBlockPos()) != turned ? turned : null;
    }

    /** The construct turning this body, as its data records it. */
    @Nullable
    private static UUID findTurner(dev.ryanhcode.sable.sublevel.ServerSubLevel body) {
        CompoundTag data = body.getUserDataTag();
        // A missing tag reads as an empty compound, so the link test below fails cleanly.
        CompoundTag tag = data != null ? data.getCompound(TAG) : null;
        return tag != null && tag.hasUUID("turnedBy") ? tag.getUUID("turnedBy") : null;
    }

    /** The bodies whose data says this one turns them. */
    public static List<UUID> findTurnedBodies(ServerLevel level, UUID id) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return List.of();
        List<UUID> turned = new ArrayList<>();
        for (dev.ryanhcode.sable.sublevel.ServerSubLevel body : container.getAllSubLevels()) {
            if (!body.isRemoved() && id.equals(findTurner(body))) turned.add(body.getUniqueId());
        }
        return turned;
    }

    /** How deep chains of turned bodies are followed. */
    private static final int MAX_TURN_DEPTH = 16;
    /** How often, in ticks, turned-body links are synced. */
    private static final int TURNED_CHECK_TICKS = 20;

    /** The construct and every body turned by it, directly or not. */
    public static List<UUID> family(ServerLevel level, UUID id) {
        List<UUID> family = new ArrayList<>(List.of(id));
        // Breadth-first over a growing list. The contains check keeps a body from being added
        // twice, even if the links loop.
        for (int i = 0; i < family.size(); i++) {
            for (UUID turned : findTurnedBodies(level, family.get(i))) if (!family.contains(turned)) family.add(turned);
        }
        return family;
    }

    /** The root of the turn chain. */
    public static UUID root(ServerLevel level, UUID id) {
        UUID at = id;
        // The walk is capped at MAX_TURN_DEPTH steps, so a loop in the turnedBy links still ends,
        // returning wherever the walk stopped.
        for (int depth = 0; depth < MAX_TURN_DEPTH; depth++) {
            dev.ryanhcode.sable.sublevel.ServerSubLevel body = subLevel(level, at);
            UUID by = body != null ? findTurner(body) : null;
            if (by == null) return at;
            at = by;
        }
        return at;
    }

    /** Whether a body is the construct or part of the turn whose root is the construct. */
    public static boolean partOf(ServerLevel level, UUID body, @Nullable UUID construct) {
        return construct != null && (body.equals(construct) || root(level, body).equals(construct));
    }

    private static int plates(ServerLevel level, UUID id) {
        int plates = 0;
        for (BlockState state : blocks(level, id).values()) {
            if (state.getBlock() instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock) plates++;
        }
        return plates;
    }

    /** Marks every turned body of the construct as designing or not. */
    private static void setTurnedDesigning(ServerLevel level, UUID id, boolean designing) {
        for (UUID turned : family(level, id)) {
            // The construct itself is skipped, since setDesigning already wrote its own flag.
            // Turned bodies are only marked, not frozen.
            dev.ryanhcode.sable.sublevel.ServerSubLevel body = turned.equals(id) ? null : subLevel(level, turned);
            CompoundTag data = body != null ? body.getUserDataTag() : null;
            if (data != null && data.contains(TAG)) data.getCompound(TAG).putBoolean("designing", designing);
        }
    }

    /** Releases the construct's swivel bearings and plates, and removes the bodies they turned. */
    private static void removeTurned(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel construct) {
        for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder : construct.getPlot().getLoadedChunks()) {
            for (BlockEntity be : List.copyOf(holder.getChunk().getBlockEntities().values())) {
                if (be instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity bearing) bearing.beforeAssembly();
                if (be instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity plate) plate.beforeAssembly();
            }
        }
        // Bearings and plates are released first. Then each body turned by this one is removed in
        // full, which recurses down the chain.
        for (UUID turned : findTurnedBodies(level, construct.getUniqueId())) if (!turned.equals(construct.getUniqueId())) remove(level, turned);
    }

    /**
     * Keeps turned-body links true: bodies turned by live constructs are
     * adopted or relinked, and live bodies whose turner is gone are removed.
     */
    private static void syncTurnedBodies(ServerLevel level) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        // Maps each turned body to the live construct whose bearing turns it. If two bearings
        // claim one body, the last one seen wins.
        Map<UUID, dev.ryanhcode.sable.sublevel.ServerSubLevel> turners = new HashMap<>();
        for (dev.ryanhcode.sable.sublevel.ServerSubLevel body : List.copyOf(container.getAllSubLevels())) {
            if (body.isRemoved() || !LIVE.contains(body.getUniqueId())) continue;
            for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
                for (BlockEntity be : List.copyOf(holder.getChunk().getBlockEntities().values())) {
                    dev.ryanhcode.sable.sublevel.ServerSubLevel turned = be instanceof dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity bearing ? findTurnedBody(level, bearing) : null;
                    if (turned != null) turners.put(turned.getUniqueId(), body);
                }
            }
        }
        for (var entry : turners.entrySet()) {
            dev.ryanhcode.sable.sublevel.ServerSubLevel turned = subLevel(level, entry.getKey());
            if (turned == null) continue;
            if (!LIVE.contains(entry.getKey())) adopt(level, entry.getValue(), entry.getKey());
            else {
                UUID by = findTurner(turned);
                // The relink is made only when the recorded turner is no longer live, and only if
                // the new turner's root is not the turned body itself. The second check keeps a
                // turn chain from closing into a loop.
                if (by != null && !LIVE.contains(by) && !root(level, entry.getValue().getUniqueId()).equals(entry.getKey())) {
                    CompoundTag data = turned.getUserDataTag();
                    data.getCompound(TAG).putUUID("turnedBy", entry.getValue().getUniqueId());
                    turned.setUserDataTag(data);
                }
            }
        }
        // Orphans are removed after the relink pass, so a body just relinked to a live turner
        // survives.
        for (dev.ryanhcode.sable.sublevel.ServerSubLevel body : List.copyOf(container.getAllSubLevels())) {
            UUID by = body.isRemoved() || !LIVE.contains(body.getUniqueId()) ? null : findTurner(body);
            if (by != null && !LIVE.contains(by)) remove(level, body.getUniqueId());
        }
    }

    /**
     * Starts a construct's dissolve: its fade is recorded in its data, and it
     * is removed once the fade's ticks have passed.
     */
    public static void dissolve(ServerLevel level, UUID id) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        // A missing body still has its bookkeeping cleared through remove.
        if (subLevel == null) {
            // The body is gone already; its bookkeeping goes now.
            remove(level, id);
            return;
        }
        // A second dissolve is ignored, so the first clock stands.
        if (DISSOLVING.containsKey(id)) return;
        // The fade is sized by this body's own blocks only. Sixty blocks give 46 ticks.
        int ticks = lightTicks(blockCount(level, id));
        CompoundTag data = subLevel.getUserDataTag() != null ? subLevel.getUserDataTag().copy() : new CompoundTag();
        // The tag is read from the copy and put back whole, so the other construct fields stay.
        CompoundTag tag = data.getCompound(TAG);
        tag.putLong("dissolving", level.getGameTime());
        tag.putInt("dissolveTicks", ticks);
        data.put(TAG, tag);
        subLevel.setUserDataTag(data);
        DISSOLVING.put(id, new Dissolving(level.dimension(), level.getGameTime() + ticks));
        dissolveTurned(level, id, ticks);
        onChange.accept(level);
    }

    /** The bodies turned by a dissolving construct dissolve on the same clock. */
    private static void dissolveTurned(ServerLevel level, UUID id, int ticks) {
        for (UUID turned : family(level, id)) {
            // The construct and bodies already dissolving are skipped, so their clocks are not
            // reset.
            dev.ryanhcode.sable.sublevel.ServerSubLevel body = turned.equals(id) || DISSOLVING.containsKey(turned)
                ? null : subLevel(level, turned);
            if (body == null) continue;
            CompoundTag data = body.getUserDataTag() != null ? body.getUserDataTag().copy() : new CompoundTag();
            CompoundTag tag = data.getCompound(TAG);
            tag.putLong("dissolving", level.getGameTime());
            tag.putInt("dissolveTicks", ticks);
            data.put(TAG, tag);
            body.setUserDataTag(data);
            DISSOLVING.put(turned, new Dissolving(level.dimension(), level.getGameTime() + ticks));
        }
    }

    /** Is this construct on its way out? */
    public static boolean dissolving(UUID id) {
        return DISSOLVING.containsKey(id);
    }

    /** Removes at once the dissolving constructs of this level that touch the box, or whose bounds are unknown. */
    public static void removeDissolvingIn(ServerLevel level, AABB box) {
        for (var entry : List.copyOf(DISSOLVING.entrySet())) {
            if (entry.getValue().dimension() != level.dimension()) continue;
            AABB bounds = bounds(level, entry.getKey());
            // Unknown bounds mean the body is gone, and remove then only clears its bookkeeping.
            if (bounds == null || bounds.intersects(box)) remove(level, entry.getKey());
        }
    }

    /** Removes every dissolving construct now, and forgets pending restarts. */
    public static void dissolveNow(net.minecraft.server.MinecraftServer server) {
        for (var entry : List.copyOf(DISSOLVING.entrySet())) {
            ServerLevel level = server.getLevel(entry.getValue().dimension());
            if (level != null) remove(level, entry.getKey());
        }
        // Cleared after the loop, so entries whose level is missing are dropped too.
        DISSOLVING.clear();
        RESTARTING.clear();
    }

    /** Takes a construct and its blocks out of the world, drops and all. */
    public static void remove(ServerLevel level, UUID id) {
        // Bookkeeping goes first, so the id stops being live even when no body is found.
        LIVE.remove(id);
        DISSOLVING.remove(id);
        var container = SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        // Without a body, only the maps are cleared. The arrival ticket cannot be removed without
        // a body.
        if (container == null || subLevel == null) {
            FROZEN.remove(id);
            TO_FREEZE.remove(id);
            ARRIVING.remove(id);
            return;
        }

        // The arrival ticket and the joint go before anything else, so nothing is left referring
        // to the body once it is removed.
        stopArriving(container, subLevel);
        unfreeze(level, subLevel);
        removeTurned(level, subLevel);
        // Links reaching out of the body are cut before it goes.
        cutRopes(level, subLevel);
        // Springs paired into this body are unpaired and their partners broken before the plot
        // goes.
        breakSprings(level, subLevel);
        // Players riding anything on the construct get off first.
        for (ServerPlayer player : level.players()) {
            net.minecraft.world.entity.Entity vehicle = player.getVehicle();
            // Players riding something on this body are dismounted. The entity sweep below skips
            // players.
            if (vehicle != null && dev.ryanhcode.sable.Sable.HELPER.getContaining(vehicle) == subLevel) player.stopRiding();
        }
        dev.ryanhcode.sable.sublevel.plot.LevelPlot plot = subLevel.getPlot();

        // The block entities are read before the plot is erased.
        List<net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.ArrayList<>();
        // Block entities are gathered before any drop, since the plot is erased at the end.
        for (var holder : plot.getLoadedChunks()) blockEntities.addAll(holder.getChunk().getBlockEntities().values());
        HardLightUse.constructGoing(level, subLevel, blockEntities);

        // Held contents drop first, then the rest spills; sputniks leave the radio.
        for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : blockEntities) {
            // Held contents drop first across all block entities, then the rest spills in a second
            // pass.
            BlockPos pos = blockEntity.getBlockPos();
            HardLight.dropHeldContents(level, pos, blockEntity, projectOutOf(level, pos));
        }
        for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : blockEntities) {
            BlockPos pos = blockEntity.getBlockPos();
            HardLight.spillRest(level, pos, blockEntity, projectOutOf(level, pos));
            if (io.github.priteto.createlanterns.compat.Cosmonautics.sputnik(blockEntity))
                io.github.priteto.createlanterns.compat.Cosmonautics.removeFromRadio(level.getServer(),
                    HardLight.listProgramNodes(blockEntity.saveWithoutMetadata(level.registryAccess())));
        }

        // Entities in the plot, players aside, are destroyed with it, dropped,
        // or kicked out.
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds != null && bounds != BoundingBox3i.EMPTY) {
            // The box grows by 2 blocks. The filter keeps only entities standing in this body's
            // plot.
            AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1).inflate(2.0);
            for (net.minecraft.world.entity.Entity contained : level.getEntities((Entity) null, box, e -> !(e instanceof Player) && dev.ryanhcode.sable.Sable.HELPER.getContaining(level, e.blockPosition()) == subLevel)) {
                if (isDestroyedWithConstruct(contained)) {
                    // A contraption's stored items spill before it is discarded.
                    if (contained instanceof com.simibubi.create.content.contraptions.AbstractContraptionEntity moving) spillCarried(level, moving);
                    contained.discard();
                    continue;
                }
                // A hung painting or item frame drops as an item.
                if (contained instanceof net.minecraft.world.entity.decoration.BlockAttachedEntity hung) {
                    hung.dropItem(null);
                    hung.discard();
                    continue;
                }
                // Riders are unseated before being kicked out of the sub-level.
                contained.stopRiding();
                dev.ryanhcode.sable.api.entity.EntitySubLevelUtil.kickEntity(subLevel, contained);
            }
        }

        // The body is removed last, then the listener is told.
        removeBody(level, subLevel);
        onChange.accept(level);
    }

    /** Contraptions, glue, seats and entities Sable tags to go with their sub-level. */
    private static boolean isDestroyedWithConstruct(net.minecraft.world.entity.Entity contained) {
        return contained instanceof com.simibubi.create.content.contraptions.AbstractContraptionEntity
            || contained instanceof com.simibubi.create.content.contraptions.glue.SuperGlueEntity
            || contained instanceof com.simibubi.create.content.contraptions.actors.seat.SeatEntity
            || contained.getType().is(dev.ryanhcode.sable.index.SableTags.DESTROY_WITH_SUB_LEVEL);
    }

    /** Where a plot position lies in the world outside the plot. */
    private static net.minecraft.world.phys.Vec3 projectOutOf(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        org.joml.Vector3d at = dev.ryanhcode.sable.Sable.HELPER.projectOutOfSubLevel(level, new org.joml.Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), new org.joml.Vector3d());
        return new net.minecraft.world.phys.Vec3(at.x, at.y, at.z);
    }

    /** Drops a contraption's stored items in the world, except from forbidden blocks. */
    private static void spillCarried(ServerLevel level, com.simibubi.create.content.contraptions.AbstractContraptionEntity entity) {
        com.simibubi.create.content.contraptions.Contraption contraption = entity.getContraption();
        if (contraption == null) return;
        ImmutableMap<BlockPos, ? extends IItemHandler> storages;
        try {
            // An IllegalStateException from the storage means nothing spills from this
            // contraption.
            storages = contraption.getStorage().getAllItemStorages();
        } catch (IllegalStateException notYet) {
            return;
        }
        for (java.util.Map.Entry<BlockPos, ? extends net.neoforged.neoforge.items.IItemHandler> storage : storages.entrySet()) {
            StructureTemplate.StructureBlockInfo block = contraption.getBlocks().get(storage.getKey());
            // Storages on forbidden blocks keep their items.
            if (block != null && block.state().is(HardLight.FORBIDDEN)) continue;
            // Contraption-local to plot space, then out to the world.
            net.minecraft.world.phys.Vec3 inPlot = entity.toGlobalVector(
                net.minecraft.world.phys.Vec3.atCenterOf(storage.getKey()), 1f);
            org.joml.Vector3d at = dev.ryanhcode.sable.Sable.HELPER.projectOutOfSubLevel(level,
                new org.joml.Vector3d(inPlot.x, inPlot.y, inPlot.z), new org.joml.Vector3d());
            HardLight.dropHeldContents(level, storage.getValue(), new net.minecraft.world.phys.Vec3(at.x, at.y, at.z));
        }
    }

    /**
     * Destroys every rope tied to this body. A rope whose other end is held
     * outside any construct drops from there, when block drops are on.
     */
    private static void cutRopes(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        var ropes = dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager.getOrCreate(level);
        if (ropes == null) return;
        boolean drops = level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOBLOCKDROPS);
        // Strands are copied because destroying a rope changes the manager's list.
        for (dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand strand : List.copyOf(ropes.getAllStrands())) {
            boolean tied = false;
            Vec3 real = null;
            for (dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment end : strand.getAttachments()) {
                BlockPos at = end.blockAttachment();
                // An end counts as tied when it names this body or its block lies in this plot.
                if (subLevel.getUniqueId().equals(end.subLevelID()) || dev.ryanhcode.sable.Sable.HELPER.getContaining(level, at) == subLevel) tied = true;
                else if (!isConstructBlock(level, at) && level.getBlockEntity(at) instanceof dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity holder && holder.getBehavior() != null) {
                    // The drop point is the last end held by a holder outside any construct.
                    real = dev.ryanhcode.sable.Sable.HELPER.projectOutOfSubLevel(
                        level, holder.getBehavior().getAttachmentPoint());
                }
            }
            dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment start = strand.getAttachment(dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint.START);
            // The rope is destroyed through its START holder. If that holder is missing, the rope
            // stays.
            if (tied && start != null && level.getBlockEntity(start.blockAttachment()) instanceof dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity holder && holder.getBehavior() != null) {
                // Drops happen only with a real end found and block drops on.
                holder.getBehavior().destroyRope(null, real, real != null && drops);
            }
        }
    }

    /** Unpairs springs paired outside this body and breaks their partners, dropping them unless they are construct blocks. */
    private static void breakSprings(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            if (holder.getChunk() == null) continue;
            for (BlockEntity be : List.copyOf(holder.getChunk().getBlockEntities().values())) {
                if (!(be instanceof dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity spring)) continue;
                dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity other = spring.getPairedSpring();
                // Pairs inside this body stay paired and go with it.
                if (other == null || dev.ryanhcode.sable.Sable.HELPER.getContaining(other) == subLevel) continue;
                // Both sides are unpaired before the partner block is broken.
                spring.setPartnerPos(null, null);
                other.setPartnerPos(null, null);
                BlockPos at = other.getBlockPos();
                // The partner drops unless it is itself a construct block.
                level.destroyBlock(at, !isConstructBlock(level, at));
            }
        }
    }

    /**
     * Removes a sub-level, first handing the physics pipeline an empty
     * section in place of each of its non-empty ones.
     */
    public static void removeBody(ServerLevel level, dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        // One empty section is made lazily and reused for every position. A body with only air
        // sections never makes one.
        net.minecraft.world.level.chunk.LevelChunkSection scratch = null;
        var pipeline = container.physicsSystem().getPipeline();
        for (var holder : subLevel.getPlot().getLoadedChunks()) {
            var chunk = holder.getChunk();
            if (chunk == null) continue;
            net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                // Sections with only air are skipped, so the pipeline is handed empty ones only
                // where there were blocks.
                if (sections[i].hasOnlyAir()) continue;
                if (scratch == null) scratch = new net.minecraft.world.level.chunk.LevelChunkSection(level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME));
                SectionPos at = SectionPos.of(chunk.getPos(), chunk.getSectionYFromSectionIndex(i));
                container.physicsSystem().getTicketManager().addSectionIfNotTracked(level, scratch, at, pipeline);
                pipeline.handleChunkSectionAddition(scratch, at.x(), at.y(), at.z(), false);
            }
        }
        container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        // The chunk cache is cleared after the plot is gone.
        forgetCachedChunks(level);
    }

    /**
     * Removes live constructs that reach the dimension's ceiling, or move
     * into chunks not loaded enough for physics unless they are force-loaded
     * or, by Sable's config, have a player aboard.
     */
    public static void outOfReach(ServerLevel level, ServerSubLevelContainer container, PhysicsPipeline pipeline, double timeStep) {
        // Arrivals are handled even when no construct is live.
        if (!ARRIVING.isEmpty()) arrived(level, container);
        if (LIVE.isEmpty()) return;
        boolean chunks = !DimensionPhysicsData.of(level).ignoreChunks();
        // With space open the ceiling is infinite and never reached. In deep space it is negative
        // infinity, so every live construct fails the test below and is removed.
        double ceiling = Crossings.canEnterSpace() ? Double.POSITIVE_INFINITY
            : Cosmonautics.deepSpace(level) ? Double.NEGATIVE_INFINITY
            : Cosmonautics.ceiling(level);
        // With chunks ignored and no ceiling, nothing can put a construct out of reach.
        if (!chunks && ceiling == Double.POSITIVE_INFINITY) return;
        // Force-loaded bodies are collected at most once per call, and only when needed.
        Collection<ServerSubLevel> held = null;
        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            if (subLevel.isRemoved() || !LIVE.contains(subLevel.getUniqueId())) continue;
            double speed = pipeline.getLinearVelocity(subLevel, new org.joml.Vector3d()).length();
            // The test looks ahead two steps of travel plus 2 blocks. At 10 blocks a second with a
            // 0.05 step, a body at y 317 under a ceiling of 320 reaches 317 + 1 + 2 = 320 and is
            // removed.
            if (subLevel.logicalPose().position().y() + 2 * speed * timeStep + 2 >= ceiling) {
                remove(level, subLevel.getUniqueId());
                continue;
            }
            if (!chunks) continue;
            // The box reaches as far as the body travels this step.
            AABB box = subLevel.boundingBox().toMojang().inflate(1 + speed * timeStep);
            if (loaded(level, box)) continue;
            if (held == null) held = container.collectForceLoadedSubLevels();
            if (held.contains(subLevel)) continue;
            if (SableConfig.SUB_LEVELS_WITH_PLAYERS_CANNOT_UNLOAD.getAsBoolean()) {
                // A player whose box centre is inside keeps the body, when Sable's config says so.
                if (!level.getPlayers(player -> box.contains(player.getBoundingBox().getCenter())).isEmpty()) continue;
            }
            remove(level, subLevel.getUniqueId());
        }
    }

    /** Whether every chunk the box spans is loaded enough for physics. */
    private static boolean loaded(ServerLevel level, AABB box) {
        // Floor before the shift, so -0.5 falls in chunk -1.
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++) {
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++) {
                if (!dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) return false;
            }
        }
        return true;
    }

    /** Clears the server chunk cache, whose entries may be stale after plot changes. */
    private static void forgetCachedChunks(ServerLevel level) {
        ((io.github.priteto.createlanterns.mixin.ServerChunkCacheInvoker) level.getChunkSource()).createlanterns$clearCache();
    }

    /** Forgets everything tracked. */
    public static void clear() {
        LIVE.clear();
        ARRIVING.clear();
        FROZEN.clear();
        TO_FREEZE.clear();
        FRAGMENTS.clear();
        ARRIVED.clear();
        DISSOLVING.clear();
        REMOVED_BODIES.clear();
        splitting = null;
    }

    /** The sub-level if it exists and is not removed, else null. */
    @Nullable
    public static dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel(ServerLevel level, UUID id) {
        var container = SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.SubLevel subLevel = container != null ? container.getSubLevel(id) : null;
        // Removed sub-levels and non-server ones count as absent.
        return subLevel instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server && !server.isRemoved() ? server : null;
    }

    /** Whether the construct still exists in the world. */
    public static boolean exists(ServerLevel level, UUID id) {
        return subLevel(level, id) != null;
    }

    /** How many blocks the construct is made of. */
    public static int blockCount(ServerLevel level, UUID id) {
        // Only the body's own plot blocks are counted, unlike partCount.
        return blocks(level, id).size();
    }

    /** Every non-air block of the construct, read out of its plot, and where it stands there. */
    public static Map<BlockPos, BlockState> blocks(ServerLevel level, UUID id) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        if (subLevel == null) return Map.of();

        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            BoundingBox3ic box = holder.getBoundingBox();
            if (box == null || box == BoundingBox3i.EMPTY) continue;
            LevelChunk chunk = holder.getChunk();
            for (int x = box.minX(); x <= box.maxX(); x++)
                for (int y = box.minY(); y <= box.maxY(); y++)
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        // Box x and z are chunk-local and y is absolute. The chunk is read
                        // directly.
                        BlockPos pos = new BlockPos(x + holder.getPos().getMinBlockX(), y, z + holder.getPos().getMinBlockZ());
                        BlockState state = chunk.getBlockState(pos);
                        if (!state.isAir()) blocks.put(pos, state);
                    }
        }
        return blocks;
    }

    /** The block entities in the construct's loaded plot chunks. */
    public static List<BlockEntity> blockEntities(ServerLevel level, UUID id) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        if (subLevel == null) return List.of();
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            blockEntities.addAll(holder.getChunk().getBlockEntities().values());
        }
        return blockEntities;
    }

    /** Its world-space box, or null. */
    @Nullable
    public static AABB bounds(ServerLevel level, UUID id) {
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = subLevel(level, id);
        return subLevel != null ? bounds(subLevel) : null;
    }

    /** Whether any sub-level has a loaded solid block inside one of the boxes. */
    public static boolean hasBodyBlockIn(ServerLevel level, List<AABB> boxes) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null || boxes.isEmpty()) return false;
        // The union of the boxes first picks out bodies nearby.
        AABB all = boxes.getFirst();
        for (AABB box : boxes) all = all.minmax(box);
        List<dev.ryanhcode.sable.sublevel.ServerSubLevel> near = new ArrayList<>();
        for (dev.ryanhcode.sable.sublevel.ServerSubLevel body : container.getAllSubLevels()) {
            if (!body.isRemoved() && bounds(body).intersects(all)) near.add(body);
        }
        BoundingBox3d local = new BoundingBox3d();
        for (dev.ryanhcode.sable.sublevel.ServerSubLevel body : near) {
            for (AABB box : boxes) {
                // Each box is carried into the body's plot space.
                local.set(box).transformInverse(body.logicalPose());
                // A hair inside, so faces flush with the box are not sampled.
                BlockPos min = BlockPos.containing(local.minX + 1.0e-7, local.minY + 1.0e-7, local.minZ + 1.0e-7);
                BlockPos max = BlockPos.containing(local.maxX - 1.0e-7, local.maxY - 1.0e-7, local.maxZ - 1.0e-7);
                for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                    if (!level.isLoaded(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    // Solid means non-air with a non-empty collision shape.
                    if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** Its plot's bounds mapped through the body's pose, or Sable's box when the plot is empty. */
    private static AABB bounds(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        var plot = subLevel.getPlot().getBoundingBox();
        // An empty plot falls back to Sable's own box.
        if (plot == null || plot == BoundingBox3i.EMPTY) return subLevel.boundingBox().toMojang();
        return new BoundingBox3d(plot.minX(), plot.minY(), plot.minZ(),
            plot.maxX() + 1.0, plot.maxY() + 1.0, plot.maxZ() + 1.0)
            .transform(subLevel.logicalPose()).toMojang();
    }

    /**
     * Probe points along the body's underside, just inside the plot: corners
     * plus the middle.
     */
    public static java.util.List<org.joml.Vector3d> undersidePoints(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, double inset) {
        var plot = subLevel.getPlot().getBoundingBox();
        java.util.List<org.joml.Vector3d> points = new java.util.ArrayList<>(5);
        if (plot == null || plot == BoundingBox3i.EMPTY) {
            // No plot bounds: the middle of the bottom of its box.
            AABB box = subLevel.boundingBox().toMojang();
            // With no plot bounds, only one point is given.
            points.add(new org.joml.Vector3d(box.getCenter().x, box.minY, box.getCenter().z));
            return points;
        }
        // The inset pulls the points in from every side. Plot x 0..3 with inset 0.1 gives 0.1 and
        // 3.9. y is the plot's bottom face with no inset.
        double x0 = plot.minX() + inset, x1 = plot.maxX() + 1 - inset;
        double z0 = plot.minZ() + inset, z1 = plot.maxZ() + 1 - inset;
        double y = plot.minY();
        double[][] corners = {{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}, {(x0 + x1) / 2, (z0 + z1) / 2}};
        for (double[] corner : corners) {
            // The underside is expressed in plot space and carried out.
            points.add(subLevel.logicalPose().transformPosition(new org.joml.Vector3d(corner[0], y, corner[1])));
        }
        return points;
    }

    /** The sub-level containing this position, if it is not removed. */
    @Nullable
    public static dev.ryanhcode.sable.sublevel.ServerSubLevel containing(ServerLevel level, BlockPos pos) {
        return dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos) instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel && !subLevel.isRemoved()
            ? subLevel : null;
    }

    /** Whether the position is part of a sub-level's plot. */
    public static boolean inPlot(Level level, BlockPos pos) {
        return dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos) != null;
    }

    /** The construct owning this position, with what the interface shows of it. */
    @Nullable
    public static Info constructAt(Level level, BlockPos pos) {
        return dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos) instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel ? info(subLevel) : null;
    }

    /** A fire on a construct, and the block that burns. */
    public record Fire(Info construct, BlockState block) {}

    /** Lava burns hotter than fire; anything else not at all. */
    private static int heat(BlockState state) {
        return isLava(state) ? 2 : state.is(net.minecraft.tags.BlockTags.FIRE) ? 1 : 0;
    }

    /** The hottest construct fire the entity stands in or just above. */
    @Nullable
    public static Fire findFire(net.minecraft.world.entity.Entity entity) {
        Fire[] fiercest = {null};
        // Stretched 0.2 downwards at the current pose, so fires just below the feet count.
        anyConstructBlock(entity, 0.2, false, (body, state) -> {
            Info info = body instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server ? info(server) : null;
            // Only HardLight.FIRES blocks count. Ties keep the first found, since heat must be
            // strictly higher.
            if (info != null && state.is(HardLight.FIRES) && (fiercest[0] == null || heat(state) > heat(fiercest[0].block()))) {
                fiercest[0] = new Fire(info, state);
            }
            // Returning false keeps the sweep going across every block.
            return false; // keep sweeping
        });
        return fiercest[0];
    }

    /** Lava as a fluid, or a lava cauldron. */
    public static boolean isLava(BlockState state) {
        return state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA) || state.is(net.minecraft.world.level.block.Blocks.LAVA_CAULDRON);
    }

    /** Whether the entity is in construct lava, at the last or current pose, and not in world lava. */
    public static boolean isInConstructLava(net.minecraft.world.entity.Entity entity) {
        AABB bounds = entity.getBoundingBox().deflate(0.001);
        // World lava wins: standing in it makes this false.
        if (entity.level().getBlockStatesIfLoaded(bounds).anyMatch(SableConstructs::isLava)) return false;
        java.util.function.BiPredicate<dev.ryanhcode.sable.sublevel.SubLevel, BlockState> lava = (body, state) -> isLava(state);
        // The last pose is tried first, then the current one.
        return anyConstructBlock(entity, 0, true, lava)
            || anyConstructBlock(entity, 0, false, lava);
    }

    /** Whether the block belongs to a construct or a Hard-Light patch. */
    public static boolean isConstructBlock(Level level, BlockPos pos) {
        return isConstruct(dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos))
            || io.github.priteto.createlanterns.construct.HardLightPatches.at(level, pos);
    }

    /** Whether this position may use the Hard-Light reading of a block state. */
    public static boolean isHardLight(Level level, BlockPos pos) {
        dev.ryanhcode.sable.sublevel.SubLevel subLevel = dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos);
        // A forming sub-level counts before claim gives it construct data.
        return isConstruct(subLevel)
            || (subLevel != null && forming != null && forming.equals(subLevel.getUniqueId()))
            || (subLevel != null && io.github.priteto.createlanterns.construct.HardLightPatches.at(level, pos));
    }

    /** Whether this sub-level is the one being formed right now. */
    public static boolean forming(UUID id) {
        return id.equals(forming);
    }

    /** Whether a sub-level is a construct: by its data on the server, by the client check otherwise. */
    public static boolean isConstruct(@Nullable dev.ryanhcode.sable.sublevel.SubLevel subLevel) {
        // On the server the data decides. Elsewhere the installed client check decides, and it is
        // false until one is installed.
        if (subLevel instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server) {
            return !server.isRemoved() && hasInfo(server);
        }
        return subLevel != null && seenAsConstruct.test(subLevel);
    }

    private static boolean hasInfo(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        CompoundTag data = subLevel.getUserDataTag();
        // This is the same test info uses: a tag with an owner.
        return data != null && data.contains(TAG) && data.getCompound(TAG).hasUUID("owner");
    }

    private static java.util.function.Predicate<dev.ryanhcode.sable.sublevel.SubLevel> seenAsConstruct = s -> false;

    /** Installed by the client to recognise constructs. */
    public static void setClientCheck(java.util.function.Predicate<dev.ryanhcode.sable.sublevel.SubLevel> check) {
        seenAsConstruct = check;
    }

    /**
     * Tests the construct blocks inside the entity's box, stretched
     * {@code below} downwards, at each construct's last or current pose.
     */
    private static boolean anyConstructBlock(net.minecraft.world.entity.Entity entity, double below, boolean last, java.util.function.BiPredicate<dev.ryanhcode.sable.sublevel.SubLevel, BlockState> found) {
        AABB bounds = entity.getBoundingBox().expandTowards(0, -below, 0);
        BoundingBox3d local = new BoundingBox3d();
        for (dev.ryanhcode.sable.sublevel.SubLevel subLevel : (Iterable<dev.ryanhcode.sable.sublevel.SubLevel>) (Iterable) dev.ryanhcode.sable.Sable.HELPER.getAllIntersecting(
            entity.level(), new BoundingBox3d(bounds))) {
            if (!isConstruct(subLevel)) continue;
            // The box is carried into plot space at the chosen pose.
            local.set(bounds).transformInverse(last ? subLevel.lastPose() : subLevel.logicalPose());
            // A hair inside, so faces flush with the box are not sampled.
            BlockPos min = BlockPos.containing(local.minX + 1.0e-7, local.minY + 1.0e-7, local.minZ + 1.0e-7);
            BlockPos max = BlockPos.containing(local.maxX - 1.0e-7, local.maxY - 1.0e-7, local.maxZ - 1.0e-7);
            for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                // Unloaded positions are never read.
                if (entity.level().isLoaded(pos) && found.test(subLevel, entity.level().getBlockState(pos))) return true;
            }
        }
        return false;
    }

    /** The construct's owner, slot and colour, if it is one of ours. */
    @Nullable
    public static Info info(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
        CompoundTag data = subLevel.getUserDataTag();
        if (data == null || !data.contains(TAG)) return null;
        CompoundTag tag = data.getCompound(TAG);
        if (!tag.hasUUID("owner")) return null;
        return new Info(subLevel.getUniqueId(),
            tag.getUUID("owner"),
            tag.getInt("slot"),
            tag.getBoolean("designing"),
            tag.getLong("formed"),
            tag.getInt("formTicks"),
            tag.contains("dissolving") ? tag.getLong("dissolving") : -1L,
            tag.getInt("dissolveTicks"),
            GLRegistries.byName(tag.getString("band")),
            tag.contains("band2") ? GLRegistries.byName(tag.getString("band2")) : null);
    }

    /** Every live construct in the level. */
    public static List<Info> constructs(ServerLevel level) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return List.of();
        List<Info> constructs = new ArrayList<>();
        for (dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel : container.getAllSubLevels()) {
            // Only live bodies are listed, so leftover data stays hidden.
            Info info = subLevel.isRemoved() || !LIVE.contains(subLevel.getUniqueId()) ? null : info(subLevel);
            if (info != null) constructs.add(info);
        }
        return constructs;
    }

    /** Whether the construct answers to this player. */
    public static boolean isOwner(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel, UUID player) {
        Info info = info(subLevel);
        return info != null && info.owner().equals(player);
    }

    /** The sub-level the player is looking at, within {@code reach} blocks. */
    @Nullable
    public static dev.ryanhcode.sable.sublevel.ServerSubLevel lookedAt(ServerPlayer player, double reach) {
        // Fluids are not picked.
        HitResult hit = player.pick(reach, 1f, false);
        // Entity hits and misses give null.
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        return containing(player.serverLevel(), ((BlockHitResult) hit).getBlockPos());
    }

    /** Construct data of sub-levels about to change dimension, by their old id. */
    private static final Map<UUID, Carried> CARRYING = new HashMap<>();

    private record Carried(CompoundTag tag, boolean live) {}

    /** Constructs that just arrived in a dimension, force-loaded until their chunks are. */
    private static final Map<UUID, Arrival> ARRIVING = new HashMap<>();

    private record Arrival(ResourceKey<Level> dimension, long until) {}

    private static final SubLevelLoadingTicketType<Unit> ARRIVAL = SubLevelLoadingTicketType.create(CreateLanterns.id("arriving"), Unit.CODEC);
    /** How long an arrival is force-loaded at most. */
    private static final int ARRIVAL_TICKS = 100;

    /** Remembers a sub-level's construct data before it changes dimension. */
    public static void carrying(ServerSubLevel old) {
        // Only bodies with construct data are remembered.
        CompoundTag data = old.getUserDataTag();
        if (data != null && data.contains(TAG)) {
            // The tag is copied, so later changes to the old body do not reach it.
            CARRYING.put(old.getUniqueId(), new Carried(data.getCompound(TAG).copy(), LIVE.contains(old.getUniqueId())));
        }
    }

    /**
     * Gives moved sub-levels back their construct data and bookkeeping under
     * their new ids, and force-loads live ones for a while in their new
     * dimension.
     */
    public static void carried(ServerLevel from, ServerLevel to, Map<UUID, ServerSubLevel> moved) {
        for (Map.Entry<UUID, ServerSubLevel> entry : moved.entrySet()) {
            // Entries are taken out as they are used. The clear below drops data for bodies that
            // never showed up among the moved.
            Carried carried = CARRYING.remove(entry.getKey());
            if (carried == null) continue;
            ServerSubLevel copy = entry.getValue();
            CompoundTag mine = copy.getUserDataTag() != null ? copy.getUserDataTag().copy() : new CompoundTag();
            mine.put(TAG, carried.tag().copy());
            copy.setUserDataTag(mine);
            // Live only if the body was live before.
            if (carried.live()) LIVE.add(copy.getUniqueId());
        }
        CARRYING.clear();
        boolean any = false;
        for (Map.Entry<UUID, ServerSubLevel> entry : moved.entrySet()) {
            ServerSubLevel copy = entry.getValue();
            // The dissolve entry is taken off the old id for every moved body, and put back under
            // the new id only for live ones. Game time is shared by all dimensions, so the old
            // remove time still holds.
            Dissolving dissolving = DISSOLVING.remove(entry.getKey());
            if (!LIVE.contains(copy.getUniqueId()) || copy.isRemoved()) continue;
            any = true;
            CompoundTag data = copy.getUserDataTag();
            CompoundTag tag = data.getCompound(TAG);
            // A turner that moved too is linked under its new id.
            ServerSubLevel turner = tag.hasUUID("turnedBy") ? moved.get(tag.getUUID("turnedBy")) : null;
            // A turner that moved with this body is relinked to its new id. A turner that stayed
            // behind keeps its old id.
            if (turner != null) tag.putUUID("turnedBy", turner.getUniqueId());
            if (dissolving != null) DISSOLVING.put(copy.getUniqueId(), new Dissolving(to.dimension(), dissolving.removeAt()));
            if (FRAGMENTS.remove(entry.getKey())) FRAGMENTS.add(copy.getUniqueId());
            // Only root bodies are frozen again. A turned body follows its turner.
            if (tag.getBoolean("designing") && !tag.hasUUID("turnedBy")) freeze(to, copy, here(copy));
            ServerSubLevelContainer container = SubLevelContainer.getContainer(to);
            if (container != null) {
                // Force-loaded for at most ARRIVAL_TICKS (100) until arrived sees its chunks
                // loaded.
                container.addForceLoadTicket(copy, ARRIVAL, Unit.INSTANCE);
                ARRIVING.put(copy.getUniqueId(), new Arrival(to.dimension(), to.getGameTime() + ARRIVAL_TICKS));
            }
        }
        // Listeners are told only when a live construct moved.
        if (!any) return;
        onChange.accept(from);
        onChange.accept(to);
    }

    /** Lets arrivals go once their chunks are loaded or their time is up. */
    private static void arrived(ServerLevel level, ServerSubLevelContainer container) {
        long now = level.getGameTime();
        for (Map.Entry<UUID, Arrival> entry : List.copyOf(ARRIVING.entrySet())) {
            if (entry.getValue().dimension() != level.dimension()) continue;
            ServerSubLevel body = subLevel(level, entry.getKey());
            if (body == null) {
                ARRIVING.remove(entry.getKey());
                continue;
            }
            // The ticket goes once the body's box plus 1 block is loaded, or the time is up.
            if (now < entry.getValue().until() && !loaded(level, body.boundingBox().toMojang().inflate(1.0))) continue;
            container.removeForceLoadTicket(body, ARRIVAL, Unit.INSTANCE);
            ARRIVING.remove(entry.getKey());
        }
    }

    private static void stopArriving(ServerSubLevelContainer container, ServerSubLevel body) {
        ARRIVING.remove(body.getUniqueId());
        container.removeForceLoadTicket(body, ARRIVAL, Unit.INSTANCE);
    }

    /** Watches sub-levels coming and going in every server container. */
    @SubscribeEvent
    static void onContainerReady(ForgeSableSubLevelContainerReadyEvent event) {
        if (!(event.getContainer() instanceof ServerSubLevelContainer container)) return;
        container.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelAdded(SubLevel subLevel) {
                if (!(subLevel instanceof ServerSubLevel server)) return;
                // A split is consumed by the first sub-level added after it.
                UUID from = SableConstructs.splitting;
                if (from != null) {
                    // A piece split off a construct belongs to its owner, and dissolves.
                    SableConstructs.splitting = null;
                    ServerSubLevel parent = SableConstructs.subLevel(server.getLevel(), from);
                    Info info = parent != null ? SableConstructs.info(parent) : null;
                    if (info != null) {
                        SableConstructs.FRAGMENTS.add(server.getUniqueId());
                        // A fragment is not designing and has no form time. It dissolves on the
                        // next tick.
                        SableConstructs.claim(server.getLevel(), server, info.owner(), info.slot(), false, 0, 0, info.band(), info.second());
                    }
                } else {
                    // Everything else is checked at the end of the tick for leftover construct
                    // data.
                    SableConstructs.ARRIVED.add(server.getUniqueId());
                }
            }

            @Override
            public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
                // Any removal ends a pending arrival.
                if (subLevel instanceof ServerSubLevel server) SableConstructs.stopArriving(container, server);
                // On a real removal, the body's joints are forgotten and a turned-body sync is
                // queued. On other removals, only a live body's bookkeeping is dropped.
                if (reason == SubLevelRemovalReason.REMOVED) {
                    SableConstructs.LIVE.remove(subLevel.getUniqueId());
                    SableConstructs.FROZEN.remove(subLevel.getUniqueId());
                    SableConstructs.TO_FREEZE.remove(subLevel.getUniqueId());
                    SableConstructs.REMOVED_BODIES.add(subLevel.getUniqueId());
                } else if (SableConstructs.LIVE.remove(subLevel.getUniqueId())) {
                    SableConstructs.FROZEN.remove(subLevel.getUniqueId());
                    SableConstructs.TO_FREEZE.remove(subLevel.getUniqueId());
                    SableConstructs.DISSOLVING.remove(subLevel.getUniqueId());
                    if (subLevel instanceof ServerSubLevel server) SableConstructs.onChange.accept(server.getLevel());
                }
            }
        });
    }

    /** Notes which live construct is splitting, so its piece is recognised when it is added. */
    public static void registerSplitListener() {
        // The first block of the split decides the parent.
        SubLevelHeatMapManager.addSplitListener((level, bounds, blocks) -> {
            Iterator<BlockPos> first = blocks.iterator();
            if (!first.hasNext() || !(level instanceof ServerLevel server)) return;
            ServerSubLevel parent = containing(server, first.next());
            // Splits of bodies that are not live reset splitting to null.
            splitting = parent != null && LIVE.contains(parent.getUniqueId()) ? parent.getUniqueId() : null;
        });
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            // Held bodies from other dimensions are skipped inside, since their sub-level is not
            // found.
            if (!FROZEN.isEmpty() || !TO_FREEZE.isEmpty()) holdStill(level);
            if (!RESTARTING.isEmpty()) retryRestarts(level);
            // Split pieces dissolve once they exist.
            for (UUID id : List.copyOf(FRAGMENTS)) {
                // Fragments of other dimensions wait for their own level in this same tick.
                if (subLevel(level, id) == null) continue;
                FRAGMENTS.remove(id);
                dissolve(level, id);
            }
            // An arrival with construct data that is not live is a leftover.
            for (UUID id : List.copyOf(ARRIVED)) {
                ServerSubLevel subLevel = subLevel(level, id);
                // Bodies that arrive carrying construct data but are not live are removed at once.
                if (subLevel != null && info(subLevel) != null && !LIVE.contains(id)) remove(level, id);
            }
            for (Map.Entry<UUID, Dissolving> entry : List.copyOf(DISSOLVING.entrySet())) {
                // Removal happens at or after the recorded game time.
                if (entry.getValue().dimension() == level.dimension() && level.getGameTime() >= entry.getValue().removeAt()) {
                    remove(level, entry.getKey());
                }
            }
            // Sync runs after any removal, and otherwise every TURNED_CHECK_TICKS (20).
            if (!REMOVED_BODIES.isEmpty() || server.getTickCount() % TURNED_CHECK_TICKS == 0) syncTurnedBodies(level);
            // A full sweep for leftover data runs every 100 ticks.
            if (server.getTickCount() % 100 == 0) {
                // Leftover construct data on sub-levels that are not live goes too.
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                // Skips only this level.
                if (container == null) continue;
                for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
                    if (!subLevel.isRemoved() && info(subLevel) != null && !LIVE.contains(subLevel.getUniqueId())) {
                        remove(level, subLevel.getUniqueId());
                    }
                }
            }
        }
        // These sets last one server tick. A fragment not found in any level this tick is
        // forgotten without dissolving.
        ARRIVED.clear();
        FRAGMENTS.clear();
        REMOVED_BODIES.clear();
    }
}
