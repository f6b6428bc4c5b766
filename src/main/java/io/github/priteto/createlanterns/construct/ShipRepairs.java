/*
 * Keeps a record of a ship's blocks while a ring bearer has a ward open on that ship, and rebuilds
 * blocks the ship loses, at the cost of ring energy. open() records each kept block's state and
 * block-entity settings. The block hooks (changed, onBreak, onPlace, moving, falls) keep that
 * record current and queue each lost block with a delay, unless the bearer broke it. Each level
 * tick, onLevelTick re-reads settings for fresh blocks, then restore() places due blocks within
 * per-ship and per-server-tick budgets. All state is static and shared: the WARDS map, the
 * restoring flag that mutes changed() while place() writes blocks, the current breaker and the
 * per-tick spent counter.
 */
package io.github.priteto.createlanterns.construct;

import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingPotency;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "createlanterns")
public final class ShipRepairs {
    /**
     * Number of consecutive restore passes that may find nothing placeable, only blocks that
     * cannot survive, before giveUp() drops those blocks.
     */
    private static final int MOST_STALLS = 40;

    /**
     * Size fields taken out of saved settings that carry a "Controller" key, so a rebuilt block is
     * not restored with the stored dimensions.
     */
    private static final Set<String> MULTIBLOCK = Set.of("Size", "Length", "Height",
            "Width");

    /**
     * The 6 face neighbours and the 12 edge neighbours, with no corner diagonals, used by prune()
     * for connectivity. A block touching another only at a corner does not count as joined.
     */
    private static final BlockPos[] TOUCHING = {new BlockPos(1, 0, 0), new BlockPos(-1, 0, 0), new BlockPos(0, 1, 0),
            new BlockPos(0, -1, 0), new BlockPos(0, 0, 1), new BlockPos(0, 0, -1), new BlockPos(1, 1, 0),
            new BlockPos(-1, -1, 0), new BlockPos(1, -1, 0), new BlockPos(-1, 1, 0), new BlockPos(1, 0, 1),
            new BlockPos(-1, 0, -1), new BlockPos(1, 0, -1), new BlockPos(-1, 0, 1), new BlockPos(0, 1, 1),
            new BlockPos(0, -1, -1), new BlockPos(0, -1, 1), new BlockPos(0, 1, -1)};

    /**
     * One ward per ship UUID. It is concurrent, but onLevelTick still iterates over a copy of its
     * values.
     */
    private static final Map<UUID, Ward> WARDS = new ConcurrentHashMap<>();

    /**
     * Set only inside place() so that changed() ignores the block writes this class makes itself.
     */
    private static boolean restoring;

    /**
     * UUID of the player whose break is in progress, set by breaking() and cleared by broke(). If
     * this is the ward's bearer, the lost block is forgotten instead of queued.
     */
    private static @Nullable UUID breaker;

    /**
     * Server tick on which spent was last reset. spent counts blocks placed across every level and
     * ward during that tick, so the mostPerTick budget is shared by all of them.
     */
    private static long spentOnTick = -1L;
    private static int spent;

    private ShipRepairs() {
    }

    /**
     * True while any ward or any hard-light patch exists. moving() uses it to skip all work when
     * neither does.
     */
    public static boolean watching() {
        return !WARDS.isEmpty() || HardLightPatches.any();
    }

    public static boolean wards(UUID ship) {
        return WARDS.containsKey(ship);
    }

    /**
     * Number of recorded blocks for the ship, or 0 when the ship has no ward.
     */
    public static int intendedBlocks(UUID ship) {
        var ward = WARDS.get(ship);
        return ward != null ? ward.intended.size() : 0;
    }

    public static int waiting(UUID ship) {
        var ward = WARDS.get(ship);
        return ward != null ? ward.pending.size() : 0;
    }

    /**
     * Replaces any existing ward on this ship with a fresh snapshot. Only loaded chunks of the
     * plot are scanned, so blocks in unloaded chunks are not recorded.
     */
    public static void open(ServerLevel level, ServerSubLevel ship, UUID bearer) {
        var ward = new Ward(ship.getUniqueId(), bearer, level.dimension());
        var plot = ship.getPlot();

        for (var pair : plot.getLoadedChunks()) {
            var bounds = pair.getBoundingBox();
            var chunk = pair.getChunk();

            if (bounds == null || bounds == BoundingBox3i.EMPTY || chunk == null) {
                continue;
            }

            // Bounds are chunk-local on x and z, so the chunk's minimum block x and z are added. y
            // is used as stored.
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        var anchor = new BlockPos(x + pair.getPos().getMinBlockX(), y, z + pair.getPos().getMinBlockZ());
                        var block = chunk.getBlockState(anchor);

                        if (!keeps(level, anchor, block)) {
                            continue;
                        }

                        ward.intended.put(anchor.asLong(), block);

                        var detail = settingsOf(level, anchor, chunk.getBlockEntity(anchor));
                        if (detail != null) {
                            ward.settings.put(anchor.asLong(), detail);
                        }
                    }
                }
            }
        }

        WARDS.put(ship.getUniqueId(), ward);
    }

    /**
     * The ward is removed only when the closing bearer owns it. Patches for this bearer are
     * dissolved either way.
     */
    public static void close(MinecraftServer server, UUID ship, UUID bearer, boolean fade) {
        var ward = WARDS.get(ship);

        if (ward != null && ward.bearer.equals(bearer)) {
            WARDS.remove(ship);
        }

        HardLightPatches.dissolve(server, bearer, fade);
    }

    /**
     * Air, any fire and any liquid count as a missing block: such a block is never recorded, and
     * turning into one counts as a loss.
     */
    public static boolean missing(BlockState state) {
        return state.isAir() || state.is(BlockTags.FIRE) || state.getBlock() instanceof LiquidBlock;
    }

    /**
     * A block is recorded only if it is not missing, HardLight does not leave it out and HardLight
     * allows it at this position.
     */
    static boolean keeps(Level level, BlockPos anchor, BlockState state) {
        return !missing(state) && !HardLight.leftOut(state) && HardLight.allowed(level, anchor, state);
    }

    /**
     * Returns null when there is no block entity or when the extracted settings are empty. Copycat
     * entities go through HardLight.settings, and all others go through bareSettings on their full
     * save.
     */
    static @Nullable CompoundTag settingsOf(ServerLevel level, BlockPos anchor, @Nullable BlockEntity blockEntity) {
        if (blockEntity == null) {
            return null;
        }

        var detail = blockEntity instanceof CopycatBlockEntity
                ? HardLight.settings(blockEntity)
                : HardLight.bareSettings(blockEntity.saveWithId(level.registryAccess()));

        // Settings that carry a controller reference are passed through keepController and then
        // stripped of the MULTIBLOCK size fields.
        if (detail != null && detail.contains("Controller")) {
            HardLight.keepController(detail, anchor, ignored -> false);
            for (var field : MULTIBLOCK) {
                detail.remove(field);
            }
        }

        return detail == null || detail.isEmpty() ? null : detail;
    }

    /**
     * Ring energy charged for each rebuilt block. It is half a unit scaled by willpower
     * efficiency, the bearer's construct cost and the configured form cost; with all three at 1 it
     * costs 0.5.
     */
    public static float formCost(ServerPlayer bearer) {
        return 0.5f
                * Willpower.efficiency(RingService.profile(bearer).willpower())
                * LightPowers.constructCost(bearer)
                * GLConfig.SERVER.repairs().formCost();
    }

    /**
     * Ring energy drained per tick for keeping the given number of blocks. For example, 200 blocks
     * give 200 * 0.005 / 20 = 0.05 before the multipliers. Dividing by ring potency means a more
     * potent ring pays less.
     */
    public static float upkeepPerTick(ServerPlayer bearer, int blocks) {
        return blocks * 0.005f / 20f
                * Willpower.efficiency(RingService.profile(bearer).willpower())
                * LightPowers.constructCost(bearer)
                * GLConfig.SERVER.repairs().upkeepCost()
                / RingPotency.ring(bearer);
    }

    /**
     * True while the ship has queued losses and fewer than holdSplitTicks game ticks have passed
     * since the first of them. For example, with a budget of 100, heldSince 1000 and a time of
     * 1050, the gap of 50 is under 100, so it returns true. A budget of 0 disables this.
     */
    public static boolean holdsTogether(ServerSubLevel ship) {
        var ward = WARDS.get(ship.getUniqueId());
        if (ward == null || ward.pending.isEmpty() || ward.heldSince < 0) {
            return false;
        }

        int budget = GLConfig.SERVER.repairs().holdSplitTicks();
        return budget > 0 && ship.getLevel().getGameTime() - ward.heldSince < budget;
    }

    /**
     * Must be paired with broke() around a player's break, or later losses would keep being
     * treated as that player's.
     */
    public static void breaking(ServerPlayer player) {
        breaker = player.getUUID();
    }

    public static void broke() {
        breaker = null;
    }

    /**
     * Central hook for block changes. It keeps intended, settings, fresh and pending in step with
     * the world, and decides whether a lost block is queued for rebuilding or forgotten.
     */
    public static void changed(Level level, BlockPos anchor, BlockState before, BlockState after, boolean moving) {
        // Ignores writes made by place(), client levels, calls off the server thread and any time
        // Crossings reports that something is moving.
        if (restoring || !(level instanceof ServerLevel reality) || !reality.getServer().isSameThread() || Crossings.moving()) {
            return;
        }

        var sublevel = Sable.HELPER.getContaining(level, anchor);
        if (sublevel == null) {
            return;
        }

        var ship = sublevel.getUniqueId();
        long key = anchor.asLong();

        // While patches are dissolving, a patch cell turning missing is not reported through
        // gone(), so the dissolve is not counted twice.
        boolean dissolving = HardLightPatches.removing();
        if (!dissolving && missing(after) && HardLightPatches.has(ship, key)) {
            HardLightPatches.gone(ship, key);
        }

        var ward = WARDS.get(ship);

        // The bearer's own dissolving patches must not be queued as losses on the bearer's ward.
        if (ward == null || dissolving && ward.bearer.equals(HardLightPatches.removingFor())) {
            return;
        }

        // A moving change only updates the record and never queues. A block that arrives and is
        // kept is marked fresh so its settings are re-read next tick.
        if (moving) {
            if (keeps(level, anchor, after)) {
                ward.keep(key, after);
            } else {
                ward.forget(key);
            }
            return;
        }

        // Missing to missing, for example air turning into fire, is not a loss.
        if (missing(after)) {
            if (missing(before)) {
                return;
            }

            // A removal by the bearer, either the current breaker or a break recorded in intent
            // this tick, is intended, so the block is dropped from the record.
            if (ward.bearer.equals(breaker) || ward.intent.contains(key)) {
                ward.forget(key);
            } else if (ward.intended.containsKey(key)) {
                long now = reality.getGameTime();
                ward.queue(key, now + GLConfig.SERVER.repairs().delayTicks(), now);
            }
            return;
        }

        // Something reappeared at a queued position, so it no longer needs rebuilding.
        if (missing(before)) {
            ward.unqueue(key);
        }

        // A new block that cannot be kept is dropped. A different block type replaces the record
        // and is marked fresh. The same block type with a new state keeps its stored settings.
        if (!keeps(level, anchor, after)) {
            ward.forget(key);
        } else if (missing(before) || !after.is(before.getBlock())) {
            ward.keep(key, after);
        } else {
            ward.intended.put(key, after);
        }
    }

    /**
     * Runs while blocks are assembled into another sub-level. It flags each source ward as split
     * so that prune() runs on the next restore. It then moves hard-light patch cells to the
     * sub-level that receives them, grouped by source ship and destination, and removes straight
     * away any cell that lands outside a live sub-level.
     */
    public static void moving(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform,
                              Iterable<BlockPos> anchors) {
        if (!watching()) {
            return;
        }

        var destination = transform.getLevel();
        var noHome = new HashMap<UUID, List<BlockPos>>();
        var crossing = new HashMap<UUID, Map<ServerSubLevel, List<BlockPos[]>>>();

        for (var anchor : anchors) {
            var from = Sable.HELPER.getContaining(level, anchor);
            if (from == null) {
                continue;
            }

            var ward = WARDS.get(from.getUniqueId());
            if (ward != null) {
                ward.split = true;
            }

            if (!HardLightPatches.has(from.getUniqueId(), anchor.asLong())) {
                continue;
            }

            var carried = transform.apply(anchor);
            var to = Sable.HELPER.getContaining(destination, carried);

            // A removed destination sub-level counts as no destination.
            if (to instanceof ServerSubLevel home && !home.isRemoved()) {
                crossing.computeIfAbsent(from.getUniqueId(), ignored -> new HashMap<>())
                        .computeIfAbsent(home, ignored -> new ArrayList<>())
                        .add(new BlockPos[]{anchor.immutable(), carried.immutable()});
            } else {
                noHome.computeIfAbsent(from.getUniqueId(), ignored -> new ArrayList<>())
                        .add(anchor.immutable());
            }
        }

        for (var source : crossing.entrySet()) {
            for (var entry : source.getValue().entrySet()) {
                var fromCells = new ArrayList<BlockPos>(entry.getValue().size());
                var toCells = new ArrayList<BlockPos>(entry.getValue().size());
                for (var pair : entry.getValue()) {
                    fromCells.add(pair[0]);
                    toCells.add(pair[1]);
                }

                HardLightPatches.move(level, source.getKey(), fromCells, destination, entry.getKey(), toCells);
            }
        }

        for (var entry : noHome.entrySet()) {
            HardLightPatches.removeNow(level, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Drops the position from its ship's ward so the block there is not rebuilt.
     */
    public static void falls(Level level, BlockPos anchor) {
        if (WARDS.isEmpty() || level.isClientSide()) {
            return;
        }

        var sublevel = Sable.HELPER.getContaining(level, anchor);
        var ward = sublevel != null ? WARDS.get(sublevel.getUniqueId()) : null;

        if (ward != null) {
            ward.forget(anchor.asLong());
        }
    }

    /**
     * Removes every hard-light patch on a ship that is being taken apart, and only on the server.
     */
    public static void disassembling(Level level, @Nullable SubLevel ship) {
        if (ship == null || !(level instanceof ServerLevel reality)) {
            return;
        }

        if (HardLightPatches.of(ship.getUniqueId()) != null) {
            HardLightPatches.removeAll(reality, ship.getUniqueId());
        }
    }

    /**
     * Runs at the lowest priority so that only a break that reaches this handler is recorded. The
     * break is logged into intent only when the breaker is the ward's bearer, and changed() then
     * forgets the block instead of queueing it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onBreak(BlockEvent.BreakEvent event) {
        if (WARDS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        var sublevel = Sable.HELPER.getContaining(level, event.getPos());
        var ward = sublevel != null ? WARDS.get(sublevel.getUniqueId()) : null;

        if (ward != null && ward.bearer.equals(player.getUUID())) {
            ward.intent.add(event.getPos().asLong());
        }
    }

    /**
     * Runs after a player places blocks on a warded ship, and records the placed result straight
     * away.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (WARDS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // A multi-place event is handled per replaced position, and a single place as one
        // position.
        var replaced = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots()
                : List.of(event.getBlockSnapshot());

        for (var snapshot : replaced) {
            var anchor = snapshot.getPos();
            var sublevel = Sable.HELPER.getContaining(level, anchor);
            var ward = sublevel != null ? WARDS.get(sublevel.getUniqueId()) : null;

            if (ward == null) {
                continue;
            }

            var now = level.getBlockState(anchor);
            long key = anchor.asLong();

            // A block that cannot be kept is forgotten unless it is missing; a missing one is left
            // as it stands.
            if (!keeps(level, anchor, now)) {
                if (!missing(now)) {
                    ward.forget(key);
                }
                continue;
            }

            // The block is removed from fresh because its settings are read here right now, so
            // settle() has nothing left to do for it.
            ward.intended.put(key, now);
            ward.fresh.remove(key);

            var detail = settingsOf(level, anchor, level.getBlockEntity(anchor));
            if (detail != null) {
                ward.settings.put(key, detail);
            } else {
                ward.settings.remove(key);
            }

            ward.unqueue(key);
        }
    }

    /**
     * Drives all wards once per level tick, and only for wards whose dimension matches this level.
     */
    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || WARDS.isEmpty()) {
            return;
        }

        // The Pre event fires once per level, so spent is reset only on the first level seen in
        // each server tick.
        long tick = level.getServer().getTickCount();
        if (tick != spentOnTick) {
            spentOnTick = tick;
            spent = 0;
        }

        // Iterates over a copy of the ward map's values, so changes to the map during the pass do
        // not disturb it.
        for (var ward : List.copyOf(WARDS.values())) {
            if (ward.dimension != level.dimension()) {
                continue;
            }

            // Intent holds only the bearer's breaks since this ward's last pass.
            ward.intent.clear();

            if (!ward.fresh.isEmpty()) {
                settle(level, ward);
            }

            if (ward.pending.isEmpty()) {
                ward.heldSince = -1L;
                ward.stalls = 0;
                continue;
            }

            restore(level, ward);
        }
    }

    /**
     * Captures block-entity settings for fresh positions once the world shows exactly the recorded
     * state. Positions that do not match on this tick are dropped from fresh without being
     * captured.
     */
    private static void settle(ServerLevel level, Ward ward) {
        for (var key : ward.fresh) {
            var anchor = BlockPos.of(key);
            var intended = ward.intended.get(key);

            // Compares by reference, which holds because block states are shared instances.
            if (intended == null || !level.isLoaded(anchor) || level.getBlockState(anchor) != intended) {
                continue;
            }

            var detail = settingsOf(level, anchor, level.getBlockEntity(anchor));
            if (detail != null) {
                ward.settings.put(key, detail);
            }
        }

        ward.fresh.clear();
    }

    /**
     * Places due blocks for one ward. It needs the ship, the bearer online wearing a powered ring,
     * and repairs enabled; otherwise it returns with nothing changed, stalls included.
     */
    private static void restore(ServerLevel level, Ward ward) {
        var ship = SableConstructs.subLevel(level, ward.ship);
        var bearer = level.getServer().getPlayerList().getPlayer(ward.bearer);
        var ring = bearer != null ? RingService.worn(bearer) : null;

        if (ship == null || ring == null || !ring.power().isOn() || !GLConfig.SERVER.repairs().enabled()) {
            return;
        }

        // The ward was flagged split by moving(), so pending blocks that are no longer connected
        // are dropped first.
        if (ward.split) {
            prune(level, ward);
        }

        long now = level.getGameTime();
        float cost = formCost(bearer);

        // The budget is the smaller of the per-ship cap and what is left of the per-tick cap. For
        // example, caps of 8 and 20 with 15 already spent give 5; a negative result means nothing
        // is placed.
        int most = Math.min(GLConfig.SERVER.repairs().mostPerShip(), GLConfig.SERVER.repairs().mostPerTick() - spent);

        var ready = new LongArrayList();
        var shapes = new ArrayList<BlockState>();

        boolean waiting = false;
        boolean broke = false;

        // Pending is a linked map, so blocks are tried in the order they were lost.
        var iterator = ward.pending.long2LongEntrySet().iterator();

        while (iterator.hasNext() && ready.size() < most) {
            var entry = iterator.next();
            long key = entry.getLongKey();

            // Not yet due: left queued.
            if (entry.getLongValue() > now) {
                continue;
            }

            var anchor = BlockPos.of(key);
            var intended = ward.intended.get(key);

            // Entries that are unloaded, outside the plot, already filled or no longer recorded
            // leave the queue. The record itself is only cleared in the case below.
            if (intended == null || !level.isLoaded(anchor) || !inPlot(ship, anchor) || !missing(level.getBlockState(anchor))) {
                iterator.remove();
                continue;
            }

            // A block that HardLight no longer allows here is dropped from the queue and from the
            // record.
            if (!HardLight.allowed(level, anchor, intended)) {
                iterator.remove();
                ward.intended.remove(key);
                ward.settings.remove(key);
                continue;
            }

            var form = shape(intended);

            // A block that cannot survive here yet, for example while its support is also queued,
            // stays queued and counts toward a stall.
            if (!form.canSurvive(level, anchor)) {
                waiting = true;
                continue;
            }

            // A living entity in the way postpones the block without counting toward a stall.
            if (blocked(level, ship, anchor)) {
                continue;
            }

            // Checks the energy for this block on top of those already chosen. For example, with a
            // cost of 0.5, 3 blocks chosen and 1.9 energy, a fourth needs 2.0, so the loop stops.
            if (ring.energy() < cost * (ready.size() + 1)) {
                broke = true;
                break;
            }

            ready.add(key);
            shapes.add(form);
        }

        // The stall counter grows only on a pass that placed nothing, had a block that could not
        // survive and did not run out of energy. Any other pass resets it to 0.
        ward.stalls = ready.isEmpty() && waiting && !broke ? ward.stalls + 1 : 0;
        if (ward.stalls >= MOST_STALLS) {
            giveUp(level, ward, now);
        }

        if (ward.pending.isEmpty()) {
            ward.heldSince = -1L;
        }

        if (ready.isEmpty() || !place(level, ship, ward, ring, ready, shapes)) {
            return;
        }

        ring.addEnergy(-cost * ready.size());
        RingService.sync(bearer, ring);
        spent += ready.size();

        for (long key : ready) {
            ward.unqueue(key);
        }
    }

    private static void giveUp(ServerLevel level, Ward ward, long now) {
        ward.stalls = 0;

        for (var key : new LongArrayList(ward.pending.keySet())) {
            var intended = ward.intended.get(key);
            var anchor = BlockPos.of(key);

            if (ward.pending.get(key) <= now && intended != null && level.isLoaded(anchor)
                    && !shape(intended).canSurvive(level, anchor)) {
                ward.unqueue(key);
            }
        }
    }

    /**
     * Writes the chosen blocks and returns false, with nothing written, if HardLightPatches.mark
     * refuses. restore() charges energy and unqueues the blocks only when this returns true.
     */
    private static boolean place(ServerLevel level, ServerSubLevel ship, Ward ward, RingState ring, LongArrayList ready,
                                 List<BlockState> shapes) {
        var bands = LightPowers.bands(ring);
        var faith = bands.getFirst();
        var conviction = bands.size() > 1 ? bands.get(1) : null;

        // The first band is always used, and a second band is passed as conviction only when one
        // exists.
        if (!HardLightPatches.mark(level, ship, ward.bearer, faith, conviction, ready)) {
            return false;
        }

        var removed = new ArrayList<BlockState>(ready.size());

        // Mutes changed() and turns on snapshot capture for the raw writes below.
        restoring = true;
        level.captureBlockSnapshots = true;

        try {
            for (int i = 0; i < ready.size(); i++) {
                var anchor = BlockPos.of(ready.getLong(i));
                var chunk = level.getChunkAt(anchor);

                removed.add(chunk.getBlockState(anchor));
                // Writes straight to the chunk, without neighbour updates; the updates for every
                // block are sent in the second loop, after all of them are in place.
                chunk.setBlockState(anchor, HardLight.emptied(shapes.get(i)), false);

                var detail = ward.settings.get(ready.getLong(i));
                var blockEntity = level.getBlockEntity(anchor);

                // Stored settings are applied to a copy, so the recorded tag stays unchanged for
                // any later rebuild.
                if (blockEntity != null && detail != null) {
                    blockEntity.loadWithComponents(HardLight.placed(detail.copy(), anchor, ship.getUniqueId()), level.registryAccess());
                }
            }
        } finally {
            // The finally block always restores the flags and empties the captured snapshots, even
            // if a write throws, so changed() does not stay muted.
            level.captureBlockSnapshots = false;
            level.capturedBlockSnapshots.clear();
            restoring = false;
        }

        // Runs placement callbacks and neighbour updates only after every block exists, each
        // against the state it replaced.
        for (int i = 0; i < ready.size(); i++) {
            var anchor = BlockPos.of(ready.getLong(i));
            HardLight.emptyOwn(level, level.getBlockEntity(anchor));

            var now = level.getBlockState(anchor);

            now.onPlace(level, anchor, removed.get(i), false);
            SubLevelAssemblyHelper.markAndNotifyBlock(level, anchor, level.getChunkAt(anchor), removed.get(i), now,
                    Block.UPDATE_ALL, 512);
        }

        var bearer = level.getServer().getPlayerList().getPlayer(ward.bearer);
        // With the bearer offline, a maximum of 1 part is used for the fullness and pitch values.
        int most = bearer != null ? ConstructService.maxParts(bearer) : 1;
        int parts = HardLightPatches.count(ward.bearer);

        // Effects are sent for at most the first 8 blocks, and the sound plays once at the first
        // block.
        for (int i = 0; i < Math.min(8, ready.size()); i++) {
            var anchor = BlockPos.of(ready.getLong(i));

            LightFx.send(level, LightFx.Kind.DESIGN_PLACED, HardLightPatches.outOf(level, anchor), Vec3.atCenterOf(anchor),
                    faith.hardLight(), DesignFeel.fullness(parts, most), faith.dark(), 48);
        }

        var at = HardLightPatches.outOf(level, BlockPos.of(ready.getLong(0)));
        level.playSound(null, at.x, at.y, at.z, GLSounds.CONSTRUCT_PLACE.get(), SoundSource.PLAYERS, 0.7f,
                DesignFeel.chimePitch(parts, most));

        return true;
    }

    /**
     * Builds the state to place from HardLight.copied. Leaves are forced persistent, so rebuilt
     * leaves do not decay.
     */
    static BlockState shape(BlockState intended) {
        var form = HardLight.copied(intended);

        if (form.getBlock() instanceof LeavesBlock && form.hasProperty(LeavesBlock.PERSISTENT)) {
            form = form.setValue(LeavesBlock.PERSISTENT, true);
        }

        return form;
    }

    /**
     * The position counts as in the plot only if the plot holds a chunk for its local chunk
     * position.
     */
    private static boolean inPlot(ServerSubLevel ship, BlockPos anchor) {
        var plot = ship.getPlot();
        return plot.getChunkHolder(plot.toLocal(new ChunkPos(anchor))) != null;
    }

    /**
     * Moves the block's unit cube into world space with the ship's pose and shrinks it by 0.15 on
     * each side. Any living entity that is not a spectator inside that box blocks placement.
     */
    private static boolean blocked(ServerLevel level, ServerSubLevel ship, BlockPos anchor) {
        var box = new BoundingBox3d(anchor.getX(), anchor.getY(), anchor.getZ(),
                anchor.getX() + 1, anchor.getY() + 1, anchor.getZ() + 1)
                .transform(ship.logicalPose())
                .toMojang()
                .deflate(0.15);

        return !level.getEntitiesOfClass(LivingEntity.class, box, entity -> !entity.isSpectator()).isEmpty();
    }

    // Drops pending blocks that no longer connect, through other pending blocks, to anything still standing.
    private static void prune(ServerLevel level, Ward ward) {
        // The split flag is cleared first, so one prune handles every split seen before it.
        ward.split = false;

        var kept = new LongOpenHashSet();
        var reach = new LongArrayFIFOQueue();

        // A pending block is a seed when one of its TOUCHING neighbours is loaded, not missing and
        // not itself pending. Unloaded neighbours do not count.
        for (long key : ward.pending.keySet()) {
            boolean joinsWhatSurvived = false;
            for (var step : TOUCHING) {
                long around = BlockPos.offset(key, step.getX(), step.getY(), step.getZ());
                if (ward.pending.containsKey(around)) {
                    continue;
                }
                var anchor = BlockPos.of(around);
                if (level.isLoaded(anchor) && !missing(level.getBlockState(anchor))) {
                    joinsWhatSurvived = true;
                    break;
                }
            }

            if (joinsWhatSurvived) {
                kept.add(key);
                reach.enqueue(key);
            }
        }

        // Breadth-first spread from the seeds through pending neighbours. For example, a queued
        // chain A-B in which only A touches a standing block keeps both A and B.
        while (!reach.isEmpty()) {
            long key = reach.dequeueLong();

            for (var step : TOUCHING) {
                long around = BlockPos.offset(key, step.getX(), step.getY(), step.getZ());
                if (ward.pending.containsKey(around) && kept.add(around)) {
                    reach.enqueue(around);
                }
            }
        }

        // Unreached blocks are forgotten completely, not just unqueued, so they cannot be requeued
        // later.
        for (var key : new LongArrayList(ward.pending.keySet())) {
            if (!kept.contains(key)) {
                ward.forget(key);
            }
        }

        if (ward.pending.isEmpty()) {
            ward.heldSince = -1L;
        }
    }

    /**
     * Moves each ward for a ship that arrived in a new sub-level. Every recorded, settings,
     * pending and fresh position is shifted by that ship's move, with no shift when none is given.
     * The ward is then stored under the new ship's UUID in the stage's dimension.
     */
    public static void carried(ServerLevel stage, Map<UUID, ServerSubLevel> arrived, Map<UUID, Vec3i> moves) {
        for (var entry : arrived.entrySet()) {
            var old = WARDS.remove(entry.getKey());
            if (old == null) {
                continue;
            }

            var shift = moves.getOrDefault(entry.getKey(), Vec3i.ZERO);
            var moved = new Ward(entry.getValue().getUniqueId(), old.bearer, stage.dimension());

            old.intended.forEach((key, intended) -> moved.intended.put(BlockPos.of(key).offset(shift).asLong(), intended));
            old.settings.forEach((key, detail) -> moved.settings.put(BlockPos.of(key).offset(shift).asLong(), detail));

            for (var entry2 : old.pending.long2LongEntrySet()) {
                moved.pending.put(BlockPos.of(entry2.getLongKey()).offset(shift).asLong(), entry2.getLongValue());
            }

            for (long key : old.fresh) {
                moved.fresh.add(BlockPos.of(key).offset(shift).asLong());
            }

            // heldSince and split carry over. stalls and intent start empty.
            moved.heldSince = old.heldSince;
            moved.split = old.split;

            WARDS.put(moved.ship, moved);
        }
    }

    /**
     * Drops all wards and resets the shared flags.
     */
    public static void clear() {
        WARDS.clear();
        breaker = null;
        restoring = false;
    }

    /**
     * Per-ship record. All positions are packed BlockPos longs in the ship's plot.
     */
    private static final class Ward {
        UUID ship;
        final UUID bearer;
        ResourceKey<Level> dimension;

        /**
         * Recorded position to the block state that should be rebuilt there.
         */
        final Long2ObjectOpenHashMap<BlockState> intended = new Long2ObjectOpenHashMap<>();

        /**
         * Block-entity settings to apply to a rebuilt block. A position may have none.
         */
        final Long2ObjectOpenHashMap<CompoundTag> settings = new Long2ObjectOpenHashMap<>();

        /**
         * Lost position to the game tick at which it becomes due, kept in insertion order.
         */
        final Long2LongLinkedOpenHashMap pending = new Long2LongLinkedOpenHashMap();

        /**
         * Positions whose settings settle() must capture on the next tick.
         */
        final LongSet fresh = new LongOpenHashSet();

        /**
         * Positions the bearer broke since the ward's last tick.
         */
        final LongSet intent = new LongOpenHashSet();

        /**
         * Game time of the first loss in the current queue, or -1 when nothing is queued.
         */
        long heldSince = -1L;
        int stalls;
        boolean split;

        Ward(UUID ship, UUID bearer, ResourceKey<Level> dimension) {
            this.ship = ship;
            this.bearer = bearer;
            this.dimension = dimension;
        }

        /**
         * Removes the position from every collection except intent.
         */
        void forget(long key) {
            intended.remove(key);
            settings.remove(key);
            pending.remove(key);
            fresh.remove(key);
        }

        /**
         * Stored settings are cleared and the position is marked fresh, so settings are re-read
         * from the world.
         */
        void keep(long key, BlockState state) {
            intended.put(key, state);
            settings.remove(key);
            fresh.add(key);
        }

        /**
         * A position already queued keeps its first due time. heldSince is set only when it is -1.
         */
        void queue(long key, long due, long now) {
            if (!pending.containsKey(key)) {
                pending.put(key, due);
            }

            if (heldSince < 0) {
                heldSince = now;
            }
        }

        /**
         * Emptying the queue resets heldSince, which ends holdsTogether().
         */
        void unqueue(long key) {
            pending.remove(key);
            if (pending.isEmpty()) {
                heldSince = -1L;
            }
        }
    }
}
