package io.github.priteto.createlanterns.weapon.laser;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.construct.HardLightPatches;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.DebrisPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Heats the blocks a laser beam passes through and melts those that get hot enough, showing
 * crack stages to nearby players and throwing debris from what melts.
 */
public final class LaserMelt {

    public static final float HEAT = 1.25f;
    // Added to a block's hardness to get the heat it needs to melt.
    public static final float SPARE = 0.5f;
    // Most block steps one tick's sweep of the beam pieces may take.
    public static final int SWEEP_STEPS = 4096;
    // Most block steps one tick may spend on the beams swept between two aims.
    public static final int SWEPT_STEPS = 8192;
    /**
     * Least length of the beam's front, in blocks.
     */
    public static final double FRONT = 2.0;

    // Heat kept per tick once a block's wait is over, and the heat below which it is forgotten.
    private static final float KEPT = 0.9f;
    private static final float GONE = 0.05f;

    // Share of the melting heat at which a block goes along when the core block melts.
    private static final float WITH_CORE = 0.85f;

    // Loud breaks per tick; the rest are removed quietly.
    private static final int LOUD_EACH_TICK = 4;

    /**
     * Most cracks sent by showing in one tick, and most sent to one player in one catch-up.
     */
    private static final int MOST_CRACKS = 32;
    /**
     * Most debris pieces queued between sends.
     */
    private static final int MOST_DEBRIS = 24;
    /**
     * Debris is sent every this many ticks.
     */
    private static final int DEBRIS_EVERY = 3;
    /**
     * Every this many melts, a melted block beside the core may be thrown.
     */
    private static final int THROW_EVERY = 3;
    // Most blocks thrown by one melter in one tick.
    private static final int MOST_THROWN = 6;
    // Most blocks thrown and dropped across all melters in one server tick.
    private static final int MOST_THROWN_EACH_TICK = 16;
    /**
     * Most blocks with a block entity broken with drops across all melters in one server tick.
     */
    private static final int MOST_DROPPED_EACH_TICK = 16;
    // Most melts one melter may attempt in one tick.
    private static final int MOST_MELTED = 2048;
    // Most blocks kept in the heat map at once.
    private static final int MOST_HEATED = 16384;
    // Most block steps spent on ships crossed by the beam in one tick.
    private static final int SHIP_STEPS = 2048;
    // Longest gap, in ticks, that a beam piece or a heated block is credited for.
    private static final int LONGEST_LAP = 40;
    // A crack is resent after this many ticks even when its stage has not changed, and
    // players not told anything for this long are no longer sent cleared cracks from afar.
    private static final int CRACK_AGAIN = 200;
    private static final int CRACK_FORGOTTEN = 420;

    // Blocks within the radius plus this distance of the impact count as close.
    private static final double NEAR = 1.5;

    private static final double THROW_SPEED = 0.35;
    private static final double THROW_LIFT = 0.45;
    private static final double THROW_BACK = 0.4;
    private static final double THROW_RADIUS = 4.0;
    private static final double DEBRIS_SEEN = 64.0;
    private static final double DEBRIS_BACK = 0.35;
    private static final double DEBRIS_LIFT = 0.25;
    private static final double DEBRIS_BURST = 0.45;

    // Tag put on falling blocks flung by a melt.
    public static final String THROWN = "createlanterns.laser_thrown";

    /**
     * Heat per block position. A melted block is removed, and so is one cooled below GONE,
     * unloaded or turned to air.
     */
    private final Map<BlockPos, Warm> heat = new HashMap<>();

    // Last stage shown per cracked block, so the animation only sends real changes.
    private final Map<BlockPos, Integer> cracks = new HashMap<>();
    // The tick each crack was last sent at.
    private final Map<BlockPos, Integer> crackedAt = new HashMap<>();
    // Blocks whose break was refused; they are not asked again until askAgain or clear.
    private final Set<BlockPos> refused = new HashSet<>();
    /**
     * Blocks heated this tick; cleared at the start of each tick.
     */
    private final Set<BlockPos> touched = new HashSet<>();
    /**
     * Blocks hot enough to melt that were held back by the melt or drop budget.
     */
    private final Set<BlockPos> due = new LinkedHashSet<>();

    /**
     * Players near the hit as of last tick, used to spot newcomers.
     */
    private final Set<UUID> near = new HashSet<>();
    // The tick each player was last sent a crack.
    private final Map<UUID, Integer> told = new HashMap<>();
    // Cracks still to be sent to players that came near.
    private final Map<UUID, Set<BlockPos>> owed = new HashMap<>();

    /**
     * Close melted blocks queued as client debris and sent every few ticks.
     */
    private final List<DebrisPayload.Piece> debris = new ArrayList<>();

    // Mixed into the crack ids so different melters do not share them.
    private final long seed;
    private int ticks;
    private int melted;
    private int thrown;
    private int meltedNow;
    private int loud;
    private int shown;

    // The tick heating began; new beam pieces are owed heat since then.
    private int began = -1;

    // The next beam piece to sweep, and the tick each piece was last swept at.
    private int sweepAt;
    private int[] swept = new int[0];

    /**
     * Static, so the budget counters below are shared by all melters.
     */
    private static int countedAt = Integer.MIN_VALUE;
    private static int thrownThisTick;
    private static int droppedThisTick;

    private Set<BlockPos> own = Set.of();
    private boolean breaks;
    private boolean opened;
    private @Nullable BlockPos core;
    // Last tick's hit block: the splash only runs while the beam stays on the same block.
    private @Nullable BlockPos landed;
    // The hit point in world coordinates, which thrown blocks fly away from.
    private Vec3 impact = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    private double radius;

    // The player whose permission melts are asked with, or null for a fake player.
    private @Nullable UUID melter;

    public LaserMelt(BlockPos rifle) {
        // Melters seeded from different rifle positions get different crack ids. The product may
        // wrap, and it stays a valid seed.
        this(rifle.asLong() * 31L);
    }

    public LaserMelt(long seed) {
        this.seed = seed;
    }

    /** The heat a block of the given hardness needs to melt. */
    public static double need(float hardness) {
        return hardness + SPARE;
    }

    // Whether a block this warm melts along with the core block.
    public static boolean goesWithCore(float heat, float hardness) {
        // Example: hardness 1.5 needs 2.0, so a block goes with the core from 1.7 heat.
        return heat >= WITH_CORE * need(hardness);
    }

    // The share of the heat a block at the given distance from the hit receives.
    public static double splashShare(double reach, double splash) {
        // Example: reach 1 with splash 2 gives 0.75. Reach equal to splash gives 0, and with no
        // splash every block gets the full share. Past the splash the share turns negative, so
        // callers skip those blocks.
        double u = splash > 0 ? reach / splash : 0;
        return 1.0 - u * u;
    }

    /** How many blocks this melter has melted so far. */
    public int melted() {
        return melted;
    }

    /** The player whose permission breaks are asked with; null asks as a fake player. */
    public void melter(@Nullable UUID player) {
        melter = player;
    }

    public void tick(ServerLevel level, Set<BlockPos> own, BeamBody body, LaserReach.Hit hit,
            double radius, float warmth, Vec3 aim, boolean breaks) {
        tick(level, own, body, hit, radius, warmth, aim, breaks, List.of(), null);
    }

    public void tick(ServerLevel level, Set<BlockPos> own, BeamBody body, LaserReach.Hit hit,
            double radius, float warmth, Vec3 aim, boolean breaks,
            List<BeamSweep.Beam> between, @Nullable LaserBeam.Shape shape) {

        ticks++;
        // Per-tick budgets.
        thrown = 0;
        meltedNow = 0;
        loud = 0;
        shown = 0;
        opened = false;
        touched.clear();
        this.own = own;
        this.breaks = breaks;
        this.aim = aim;
        this.radius = Math.max(0.0, radius);
        this.core = hit.blocked() ? hit.block() : null;

        // Compared before landed is overwritten with this tick's block.
        boolean stayed = core != null && core.equals(landed);
        landed = core;

        // Set before any heating, because close() measures from it.
        this.impact = Sable.HELPER.projectOutOfSubLevel(level, hit.inGrid());

        if (warmth > 0f) {
            if (began < 0) {
                began = ticks;
            }
            Blocks blocks = new Blocks(level);

            // Blocks that were hot enough but waited for the budget melt first.
            if (breaks) {
                // Runs before this tick's heating, so blocks already waiting take the melt budget
                // first.
                meltDue(level);
            }

            // The front of the beam is heated every tick; the rest is swept piece by piece.
            double seen = Math.max(FRONT, radius + 1.0);
            double far = Math.max(0.0, body.length() - seen);
            walk(blocks, body, far, body.end(), Integer.MAX_VALUE,
                    (pos, state) -> warm(level, pos, state, warmth, LONGEST_LAP, true, close(pos)));

            Vec3 knot = body.knot();
            if (knot != null) {
                BeamBody.ball(knot, body.knotRadius(), (axis, x, y, z, count) -> blocks.run(
                        axis, x, y, z, count,
                        (pos, state) -> warm(level, pos, state, warmth, LONGEST_LAP, true, close(pos))));
            }
            if (stayed) {
                splash(level, blocks, hit, warmth);
            }
            ships(level, blocks, body, warmth);
            sweep(level, blocks, body, far, warmth);
            if (shape != null) {
                between(level, blocks, between, shape, warmth);
            }
        }

        // Once the core block has melted, the blocks warm enough to go with it melt too.
        if (opened) {
            for (BlockPos pos : List.copyOf(touched)) {
                if (meltedNow >= MOST_MELTED) {
                    break;
                }
                Warm warm = heat.get(pos);
                // Blocks melted earlier this tick were removed from the heat map and are skipped.
                if (warm != null && !refused.contains(pos)) {
                    BlockState state = level.getBlockState(pos);
                    if (meltable(level, pos, state, own)
                            && goesWithCore(warm.heat, state.getDestroySpeed(level, pos))
                            && mayMelt(level, state)) {
                        meltNow(level, pos, state, warm.near);
                    }
                }
            }
        }

        // Runs after heating; blocks heated this tick are still inside their wait.
        cool(level);

        if (!debris.isEmpty() && ticks % DEBRIS_EVERY == 0) {
            throwDebris(level, hit, aim);
        }

        lookAround(level, hit, this.radius);
    }

    private boolean close(BlockPos pos) {
        double splash = radius + NEAR;
        return Vec3.atCenterOf(pos).distanceToSqr(impact) <= splash * splash;
    }

    @FunctionalInterface
    private interface Visit {
        // Called for each non-air cell a walk reaches.
        void cell(BlockPos pos, BlockState state);
    }

    private static final class Warm {
        private float heat;
        // The tick the block was last heated, and how long it stays warm after that.
        private int at;
        private int wait;
        private boolean near;
    }

    private int walk(Blocks blocks, BeamBody body, double from, double to, int most, Visit visit) {
        int before = blocks.steps;
        for (BeamBody.Box box : body.boxes(from, to)) {
            // The budget is only checked between boxes, so one box can run past it.
            if (blocks.steps - before >= most) {
                break;
            }
            // A box whose loaded sections are all air is skipped without visiting its cells.
            if (blocks.empty(box.bounds())) {
                continue;
            }
            BeamBody.columns(box, (axis, x, y, z, count) -> blocks.run(axis, x, y, z, count, visit));
        }
        return blocks.steps - before;
    }

    // Heats the blocks around a hit the beam stays on, less the farther they are.
    private void splash(ServerLevel level, Blocks blocks, LaserReach.Hit hit, float warmth) {
        BlockPos center = hit.block();
        Vec3 point = hit.inGrid();
        int radius = Mth.ceil(this.radius);
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            // The hit block counts as distance 0 and the others lose half a block. Example: a
            // neighbour whose centre is 1.0 from the hit point has reach 0.5, and with radius 2
            // gets 1 - 0.0625 = 0.9375 of the warmth.
            double reach = pos.equals(center) ? 0.0 : Math.max(0.0, Vec3.atCenterOf(pos).distanceTo(point) - 0.5);
            if (reach > this.radius || touched.contains(pos)) {
                continue;
            }

            BlockState state = blocks.state(pos.getX(), pos.getY(), pos.getZ());
            if (state == null || state.isAir()) {
                continue;
            }

            // Its wait is 0, so a block only splashed starts cooling next tick. Passing blocks are
            // heated here, because cleave is off.
            warm(level, pos.immutable(), state, warmth * (float) splashShare(reach, this.radius), 0, false, true);
        }
    }

    // Heats the blocks of ships the beam passes through, in each ship's own grid.
    private void ships(ServerLevel level, Blocks blocks, BeamBody body, float warmth) {
        if (!body.beam()) {
            return;
        }
        AABB aim = body.bounds(0, body.end());
        if (aim == null) {
            return;
        }

        int steps = 0;
        for (SubLevel ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(aim))) {
            if (steps >= SHIP_STEPS) {
                break;
            }
            // Constructs are skipped here.
            if (ship.isRemoved() || ship instanceof ServerSubLevel s && SableConstructs.info(s) != null) {
                continue;
            }

            BoundingBox3dc box = ship.boundingBox();
            double[] span = body.span(new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
            if (span == null) {
                continue;
            }

            Pose3dc pose = ship.logicalPose();
            // The beam is carried into the ship's own grid. Its start uses the inverse position
            // transform, and its directions use the inverse normal transform so they are not
            // shifted.
            BeamBody local = body.moved(pose.transformPositionInverse(body.from()),
                    pose.transformNormalInverse(body.aim()), pose.transformNormalInverse(body.up()));
            // Passes on only the budget left, so all ships together stay near SHIP_STEPS.
            steps += walk(blocks, local, span[0], span[1], SHIP_STEPS - steps,
                    (pos, state) -> warm(level, pos, state, warmth, LONGEST_LAP, true, false));
        }
    }

    // Heats the beam behind the front piece by piece, crediting each piece with the ticks
    // since it was last swept.
    private void sweep(ServerLevel level, Blocks blocks, BeamBody body, double until, float warmth) {
        int pieces = body.pieces(until);
        if (pieces <= 0) {
            sweepAt = 0;
            return;
        }
        if (swept.length < pieces) {
            int grown = swept.length;
            // New slots start at the tick heating began, so pieces the beam just grew into are
            // owed heat since then. The array doubles to keep regrowth rare.
            swept = Arrays.copyOf(swept, Math.max(pieces, grown * 2));
            Arrays.fill(swept, grown, swept.length, began);
        }
        // Pieces past the current length owe nothing.
        Arrays.fill(swept, pieces, swept.length, ticks);

        int steps = 0;
        // Each piece is served at most once a tick; sweepAt carries the round-robin over to the
        // next tick.
        for (int served = 0; served < pieces && steps < SWEEP_STEPS; served++) {
            if (sweepAt >= pieces) {
                sweepAt = 0;
            }
            int piece = sweepAt++;

            // The piece is credited with every tick since its last sweep, so a slow round-robin
            // still delivers full heat. A piece swept 10 ticks ago gets warmth times 10, and a gap
            // of 60 ticks counts only 40.
            int elapsed = Math.clamp(ticks - swept[piece], 1, LONGEST_LAP);
            swept[piece] = ticks;

            double from = piece * body.piece();
            double to = Math.min(until, from + body.piece());
            steps += walk(blocks, body, from, to, Integer.MAX_VALUE, (pos, state) -> {
                // A block heated since the piece was last swept is only owed the ticks since then.
                Warm inner = heat.get(pos);
                // Example: a piece last swept 12 ticks ago holds a block the front heated 3 ticks
                // ago; that block is owed 3 ticks of heat, not 12, and never less than 1.
                int owed = inner == null
                        ? elapsed
                        : Math.clamp(ticks - inner.at, 1, elapsed);
                warm(level, pos, state, warmth * owed, LONGEST_LAP, true, false);
            });
        }
    }

    // Heats the hits and bodies of the beams swept between the last aim and this one.
    private void between(ServerLevel level, Blocks blocks, List<BeamSweep.Beam> beams, LaserBeam.Shape shape,
            float warmth) {
        // Struck blocks are heated first, before the bodies can spend the step budget.
        for (BeamSweep.Beam beam : beams) {
            LaserReach.Hit hit = beam.hit();
            if (!hit.blocked()) {
                continue;
            }
            BlockPos struck = hit.block();
            BlockState state = blocks.state(struck.getX(), struck.getY(), struck.getZ());
            if (state != null && !state.isAir()) {
                warm(level, struck, state, warmth, LONGEST_LAP, true, false);
            }
        }

        int steps = 0;
        for (BeamSweep.Beam beam : beams) {
            if (steps >= SWEPT_STEPS) {
                return;
            }
            BeamBody body = BeamBody.of(beam.from(), beam.aim(), beam.up(), beam.reach(), shape, beam.hit().blocked());
            for (double start = 0.0; start < body.end() && steps < SWEPT_STEPS; start += body.piece()) {
                steps += walk(blocks, body, start, Math.min(body.end(), start + body.piece()), Integer.MAX_VALUE,
                        (pos, state) -> warm(level, pos, state, warmth, LONGEST_LAP, true, false));
            }
        }
    }

    // Adds heat to a block once per tick, melting it when it reaches its melting point and
    // otherwise showing its crack stage.
    private void warm(ServerLevel level, BlockPos pos, BlockState state, float heatTicks, int most, boolean cleave,
            boolean close) {
        // Each block takes heat once per tick, from the first pass that reaches it. Passes run
        // front, knot, splash, ships, sweep, swept beams, so the front's full warmth wins over the
        // lighter passes. The set is also what the core loop walks.
        if (!touched.add(pos)) {
            return;
        }
        if ((cleave && state.is(LaserReach.PASSES)) || !meltable(level, pos, state, own)) {
            return;
        }

        Warm warm = heat.get(pos);
        if (warm == null) {
            if (heat.size() >= MOST_HEATED) {
                return;
            }
            warm = new Warm();
            heat.put(pos, warm);
        }

        double need = need(state.getDestroySpeed(level, pos));
        // Heat is capped at the melting point, so a block kept from melting sits at its point
        // instead of piling heat up.
        warm.heat = (float) Math.min(need, warm.heat + heatTicks);
        warm.at = ticks;
        warm.wait = most;
        warm.near = close;

        if (breaks && warm.heat >= need && !refused.contains(pos)) {
            if (mayMelt(level, state)) {
                meltNow(level, pos, state, close);
            } else {
                // Insertion order is kept, so blocks that waited longest are melted first.
                due.add(pos);
            }
            return;
        }

        // Re-crack only when the stage moves or the last crack is old, and only so many a tick.
        int stage = Math.clamp((int) (warm.heat / need * 10), 0, 9);
        if (shown < MOST_CRACKS
                && (cracks.getOrDefault(pos, -1) != stage
                        || ticks - crackedAt.getOrDefault(pos, ticks) >= CRACK_AGAIN)) {
            crack(level, pos, stage);
            shown++;
        }
    }

    // Melts the blocks that were hot enough but had to wait; those no longer hot or meltable are dropped.
    private void meltDue(ServerLevel level) {
        Iterator<BlockPos> each = due.iterator();
        while (each.hasNext() && meltedNow < MOST_MELTED) {
            BlockPos pos = each.next();
            Warm warm = heat.get(pos);
            if (warm == null || refused.contains(pos) || !level.isLoaded(pos)) {
                each.remove();
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (!meltable(level, pos, state, own) || warm.heat < need(state.getDestroySpeed(level, pos))) {
                each.remove();
                continue;
            }

            // Left in place, so it is tried again next tick.
            if (!mayMelt(level, state)) {
                // Kept for a later tick with budget left.
                continue;
            }

            each.remove();
            // Marked so later passes this tick do not heat the spot again.
            touched.add(pos);
            meltNow(level, pos, state, warm.near);
        }
    }

    private boolean mayMelt(ServerLevel level, BlockState state) {
        // Blocks with a block entity drop their contents and also need the shared drop budget.
        return meltedNow < MOST_MELTED && (!state.hasBlockEntity() || mayDrop(level));
    }

    private void meltNow(ServerLevel level, BlockPos pos, BlockState state, boolean close) {
        // Counted before asking permission, so refused attempts also use the budget.
        meltedNow++;
        if (!allowed(level, pos, state)) {
            refused.add(pos);
            return;
        }

        // Only the first few melts each tick are loud. aside marks close blocks other than the
        // core, which are the only ones that may be thrown.
        melt(level, pos, state, loud++ < LOUD_EACH_TICK, close && !pos.equals(core), close);
        heat.remove(pos);
        crack(level, pos, -1);
        // Melting the core is what lets the loop in tick melt the warm blocks around it.
        opened |= pos.equals(core);
    }

    // Blocks whose wait is over lose heat each tick and are forgotten once cold, unloaded or gone.
    private void cool(ServerLevel level) {
        Iterator<Map.Entry<BlockPos, Warm>> each = heat.entrySet().iterator();
        while (each.hasNext()) {
            Map.Entry<BlockPos, Warm> cell = each.next();
            Warm state = cell.getValue();
            // Example: heated at tick 100 with a wait of 40, a block starts cooling at tick 141.
            if (ticks - state.at <= state.wait) {
                continue;
            }

            BlockPos at = cell.getKey();
            // Example: heat 1.0 falls below 0.05 after 29 ticks of cooling.
            float left = state.heat * KEPT;
            if (left < GONE || !level.isLoaded(at) || level.getBlockState(at).isAir()) {
                each.remove();
                due.remove(at);
                crack(level, at, -1);
                continue;
            }
            state.heat = left;
        }
    }

    // Tracks the players near the hit and sends newcomers the cracks they missed.
    private void lookAround(ServerLevel level, LaserReach.Hit hit, double radius) {
        // Players not told anything for this long no longer get far-off clears.
        told.values().removeIf(last -> ticks - last > CRACK_FORGOTTEN);

        if (cracks.isEmpty()) {
            near.clear();
            owed.clear();
            return;
        }

        if (!hit.blocked()) {
            return;
        }

        Vec3 crosshair = Sable.HELPER.projectOutOfSubLevel(level, hit.inGrid());
        // Example: radius 3 gives 60 blocks. Cracks within about radius plus one of the hit then
        // stay inside the 64-block range of a near player.
        double reach = 64 - radius - 1;
        Set<UUID> nearNow = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(crosshair) < reach * reach) {
                nearNow.add(player.getUUID());
                if (!near.contains(player.getUUID())) {
                    owed.put(player.getUUID(), owedTo(level, player));
                }

                catchUp(player);
            }
        }
        near.clear();
        near.addAll(nearNow);
        // Players who left are owed nothing more; they are owed again if they come back.
        owed.keySet().retainAll(near);
    }

    // The cracks sent before this tick that the player is close enough to see.
    private Set<BlockPos> owedTo(ServerLevel level, ServerPlayer player) {
        Set<BlockPos> out = new HashSet<>();
        for (Map.Entry<BlockPos, Integer> seen : crackedAt.entrySet()) {
            // Cracks sent this tick already reached nearby players through showCrack.
            if (seen.getValue() < ticks && close(level, player, inWorld(level, seen.getKey()))) {
                out.add(seen.getKey());
            }
        }
        return out;
    }

    // Sends a player a bounded batch of the cracks owed to them.
    private void catchUp(ServerPlayer player) {
        Set<BlockPos> seen = owed.get(player.getUUID());
        if (seen == null) {
            return;
        }

        int sent = 0;
        Iterator<BlockPos> each = seen.iterator();
        while (each.hasNext() && sent < MOST_CRACKS) {
            BlockPos pos = each.next();
            each.remove();
            Integer stage = cracks.get(pos);
            if (stage == null) {
                continue; // cleared since; nothing to be told
            }
            player.connection.send(new ClientboundBlockDestructionPacket(crackId(pos), pos, stage));
            told.put(player.getUUID(), ticks);
            sent++;
        }

        if (seen.isEmpty()) {
            owed.remove(player.getUUID());
        }
    }

    public void clear(ServerLevel level) {
        // Copied, because crack removes entries from this map.
        for (BlockPos pos : List.copyOf(cracks.keySet())) {
            crack(level, pos, -1);
        }

        heat.clear();
        cracks.clear();
        crackedAt.clear();
        refused.clear();
        touched.clear();
        due.clear();
        debris.clear();
        near.clear();
        told.clear();
        owed.clear();
        swept = new int[0];
        sweepAt = 0;
        began = -1;
        landed = null;
    }

    /** Forgets refused breaks so they are asked again. */
    public void askAgain() {
        refused.clear();
    }

    // Whether the laser may melt a block at all: not air, liquid, own, unbreakable,
    // part of a construct or a hard-light patch.
    private static boolean meltable(ServerLevel level, BlockPos pos, BlockState state, Set<BlockPos> own) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock || own.contains(pos)) {
            return false;
        }
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        return SableConstructs.constructAt(level, pos) == null && !HardLightPatches.at(level, pos);
    }

    private boolean allowed(ServerLevel level, BlockPos pos, BlockState state) {
        return allowed(level, pos, state, asker(level, melter));
    }

    // Whether the asker could break the block, as protection and break events answer.
    private static boolean allowed(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer asker) {
        // A destroy progress of zero means this player could never break the block. After that the
        // break event may still veto.
        if (level.mayInteract(asker, pos) && state.getDestroyProgress(asker, level, pos) > 0.0F) {
            return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, asker)).isCanceled();
        }
        return false;
    }

    // The melter when online in this level, otherwise the level's fake player.
    private static ServerPlayer asker(ServerLevel level, @Nullable UUID melter) {
        // Falls back to the fake player when the melter is offline, in another level or removed.
        ServerPlayer player = melter == null ? null : level.getServer().getPlayerList().getPlayer(melter);
        return player != null && player.serverLevel() == level && !player.isRemoved()
                ? player
                : FakePlayerFactory.getMinecraft(level);
    }

    // Whether every one of the blocks is meltable and may be broken by the melter.
    public static boolean mayMeltAway(ServerLevel level, List<BlockPos> blocks, @Nullable UUID melter) {
        // An empty list is refused.
        if (blocks.isEmpty()) {
            return false;
        }

        ServerPlayer asker = asker(level, melter);
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (!meltable(level, pos, state, Set.of()) || !allowed(level, pos, state, asker)) {
                return false;
            }
        }

        return true;
    }

    public static boolean meltAway(ServerLevel level, List<BlockPos> blocks, Vec3 from, Vec3 aim) {
        boolean drops = false;
        for (BlockPos pos : blocks) {
            drops |= level.getBlockState(pos).hasBlockEntity();
        }

        // All or nothing: no block goes when the drop budget is spent.
        if (drops && !mayDrop(level)) {
            return false;
        }

        List<DebrisPayload.Piece> flung = new ArrayList<>();
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }

            if (state.hasBlockEntity()) {
                droppedThisTick++;
            }

            // Blocks inside a sub-level are not sent as debris.
            if (Sable.HELPER.getContaining(level, pos) == null) {
                flung.add(new DebrisPayload.Piece(pos, Block.getId(state)));
            }

            level.destroyBlock(pos, state.hasBlockEntity());
        }

        if (!flung.isEmpty()) {
            throwPieces(level, flung, from, aim);
        }

        return true;
    }

    /** Whether a block may be placed at the position, as the fake player would be asked. */
    public static boolean mayLand(ServerLevel level, BlockPos pos) {
        FakePlayer melter = FakePlayerFactory.getMinecraft(level);
        if (!level.mayInteract(melter, pos)) {
            return false;
        }

        BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level.dimension(), level, pos),
                level.getBlockState(pos.below()),
                melter);
        return !((BlockEvent.EntityPlaceEvent) NeoForge.EVENT_BUS.post(place)).isCanceled();
    }

    // The throw and drop budgets are shared by all melters and reset each server tick.
    private static void recount(ServerLevel level) {
        int now = level.getServer().getTickCount();
        // The counters are static, so every melter in every level shares one budget per server
        // tick.
        if (now == countedAt) {
            return;
        }

        countedAt = now;
        thrownThisTick = 0;
        droppedThisTick = 0;
    }

    private static boolean mayThrow(ServerLevel level) {
        recount(level);
        return thrownThisTick < MOST_THROWN_EACH_TICK;
    }

    private static boolean mayDrop(ServerLevel level) {
        recount(level);
        return droppedThisTick < MOST_DROPPED_EACH_TICK;
    }

    // Every few melted blocks beside the core are flung as falling blocks; blocks with a block
    // entity drop their contents; the rest are removed, loudly or quietly, and close ones
    // become client debris.
    private void melt(ServerLevel level, BlockPos pos, BlockState state, boolean loud, boolean aside, boolean close) {
        // Example: with melted at 2, 5, 8 … this melt is thrown, so every third melt goes flying.
        if (aside && melted % THROW_EVERY == THROW_EVERY - 1 && thrown < MOST_THROWN
                && throwable(level, pos, state) && mayThrow(level)) {
            fling(level, pos, state, impact, aim, radius);
            melted++;
            thrown++;
            thrownThisTick++;
            return;
        }
        if (state.hasBlockEntity()) {
            level.destroyBlock(pos, true);
            droppedThisTick++;
            melted++;
            return;
        }
        if (loud) {
            level.destroyBlock(pos, false);
        } else {
            level.removeBlock(pos, false);
            level.gameEvent(null, GameEvent.BLOCK_DESTROY, pos);
        }
        melted++;
        if (close && debris.size() < MOST_DEBRIS && Sable.HELPER.getContaining(level, pos) == null) {
            debris.add(new DebrisPayload.Piece(pos, Block.getId(state)));
        }
    }

    private static boolean throwable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.hasBlockEntity() && state.isCollisionShapeFullBlock(level, pos)
                && Sable.HELPER.getContaining(level, pos) == null;
    }

    // Turns the block into a falling block thrown away from the impact, back along the beam and up.
    private static void fling(ServerLevel level, BlockPos pos, BlockState state, Vec3 centre, Vec3 aim, double radius) {
        Vec3 away = Vec3.atCenterOf(pos).subtract(centre);
        Vec3 lifted = new Vec3(away.x, Math.max(0.0, away.y), away.z);
        // A block right at the impact has no direction away, so it is thrown back along the beam.
        Vec3 out = lifted.lengthSqr() < 0.0001 ? aim.scale(-1.0) : lifted.normalize();
        Vec3 way = out.add(aim.scale(-THROW_BACK)).add(0.0, THROW_LIFT, 0.0).normalize();
        // Example: radius 2 gives 0.35 × 1.0, and radius 4 or more gives 0.35 × 1.3. Either is
        // then scaled by a random 0.75 to 1.25.
        double speed = THROW_SPEED * (0.7 + 0.15 * Math.min(radius, THROW_RADIUS))
                * (0.75 + 0.5 * level.random.nextDouble());
        FallingBlockEntity flung = FallingBlockEntity.fall(level, pos, state);
        flung.addTag(THROWN);
        // The flung block leaves no item if it cannot land.
        flung.dropItem = false;
        flung.setDeltaMovement(way.scale(speed));
        // Makes the new motion go to clients.
        flung.hurtMarked = true;
    }

    // Records and shows a crack stage; a negative stage clears the crack.
    private void crack(ServerLevel level, BlockPos pos, int stage) {
        if (stage < 0) {
            crackedAt.remove(pos);
            if (cracks.remove(pos) != null) {
                showCrack(level, pos, -1);
            }
            if (cracks.isEmpty()) {
                // With no cracks left, nobody needs clears, so the record of who was told is
                // dropped.
                told.clear();
            }
            return;
        }
        cracks.put(pos, stage);
        crackedAt.put(pos, ticks);
        showCrack(level, pos, stage);
    }

    // Cracks go to close players; clearing also reaches players told something recently.
    private void showCrack(ServerLevel level, BlockPos pos, int stage) {
        Vec3 at = inWorld(level, pos);
        ClientboundBlockDestructionPacket crack = new ClientboundBlockDestructionPacket(crackId(pos), pos, stage);
        if (stage < 0) {
            // Clears go through all players on the server. Those in range, or told something
            // recently, still get them after walking away.
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                Integer sent = told.get(player.getUUID());
                if (close(level, player, at) || sent != null && ticks - sent <= CRACK_FORGOTTEN) {
                    player.connection.send(crack);
                }
            }
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (!close(level, player, at)) {
                continue;
            }
            player.connection.send(crack);
            told.put(player.getUUID(), ticks);
            Set<BlockPos> owes = owed.get(player.getUUID());
            if (owes != null) {
                owes.remove(pos);
            }
        }
    }

    private static Vec3 inWorld(ServerLevel level, BlockPos pos) {
        return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
    }

    private static boolean close(ServerLevel level, ServerPlayer player, Vec3 at) {
        return player.level() == level && player.distanceToSqr(at) < 64.0 * 64.0;
    }

    // A negative id per block and melter, kept apart from entity ids.
    private int crackId(BlockPos pos) {
        // Java applies the multiply before the xor, so the position is spread by the constant
        // first and then mixed with the seed. Setting the sign bit makes every id negative,
        // whatever the hash.
        return Long.hashCode(seed ^ pos.asLong() * -7046029254386353131L) | 0x80000000;
    }

    private void throwDebris(ServerLevel level, LaserReach.Hit hit, Vec3 aim) {
        throwPieces(
                level,
                List.copyOf(debris),
                Sable.HELPER.projectOutOfSubLevel(level, hit.inGrid()),
                aim);
        debris.clear();
    }

    private static void throwPieces(ServerLevel level, List<DebrisPayload.Piece> pieces, Vec3 at, Vec3 aim) {
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                at.x,
                at.y,
                at.z,
                DEBRIS_SEEN,
                new DebrisPayload(pieces, at, aim.scale(-DEBRIS_BACK).add(0, DEBRIS_LIFT, 0), DEBRIS_BURST, false));
    }

    // Reads block states straight from loaded chunk sections, counting the steps taken.
    private static final class Blocks {
        private final ServerLevel level;
        private final int lowest;
        private final int highest;
        private long chunkAt = Long.MIN_VALUE;
        private @Nullable LevelChunk chunk;
        private int steps;

        private Blocks(ServerLevel level) {
            this.level = level;
            lowest = level.getMinSection();
            highest = level.getMaxSection();
        }

        private @Nullable LevelChunkSection section(int sectionX, int sectionY, int sectionZ) {
            // Sections outside the level's height read as missing.
            if (sectionY < lowest || sectionY >= highest) {
                return null;
            }
            // Packs the chunk x and z into one key, so the last chunk looked up is reused.
            // getChunkNow does not load chunks, so unloaded ones read as null.
            long key = ((long) sectionX << 32) ^ (sectionZ & 0xffffffffL);
            if (key != chunkAt) {
                chunkAt = key;
                chunk = level.getChunkSource().getChunkNow(sectionX, sectionZ);
            }
            return chunk == null ? null : chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
        }

        private @Nullable BlockState state(int x, int y, int z) {
            steps++;
            LevelChunkSection section = section(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(y),
                    SectionPos.blockToSectionCoord(z));
            // The low four bits give the position inside the 16-block section.
            return section != null && !section.hasOnlyAir() ? section.getBlockState(x & 15, y & 15, z & 15) : null;
        }

        // Whether every loaded section the box touches holds only air.
        private boolean empty(AABB box) {
            int lowX = SectionPos.blockToSectionCoord(Mth.floor(box.minX));
            int highX = SectionPos.blockToSectionCoord(Mth.floor(box.maxX));
            int lowY = Math.max(lowest, SectionPos.blockToSectionCoord(Mth.floor(box.minY)));
            // Clamped to the level's sections, so boxes above or below the world add no steps.
            int highY = Math.min(highest - 1, SectionPos.blockToSectionCoord(Mth.floor(box.maxY)));
            int lowZ = SectionPos.blockToSectionCoord(Mth.floor(box.minZ));
            int highZ = SectionPos.blockToSectionCoord(Mth.floor(box.maxZ));
            for (int x = lowX; x <= highX; x++) {
                for (int z = lowZ; z <= highZ; z++) {
                    for (int y = lowY; y <= highY; y++) {
                        steps++;
                        LevelChunkSection section = section(x, y, z);
                        if (section != null && !section.hasOnlyAir()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        // Visits the non-air cells of a run of count blocks along one axis, skipping empty sections whole.
        private void run(int axis, int x, int y, int z, int count, Visit visit) {
            int[] at = {x, y, z};
            int end = at[axis] + count;
            while (at[axis] < end) {
                steps++;
                LevelChunkSection section = section(at[0] >> 4, at[1] >> 4, at[2] >> 4);
                // The end of the current section along the axis. Example: from 37 the inner loop
                // stops at 48.
                int stop = Math.min(end, ((at[axis] >> 4) + 1) << 4);
                if (section == null || section.hasOnlyAir()) {
                    // A missing or all-air section is passed whole for one step.
                    at[axis] = stop;
                    continue;
                }
                while (at[axis] < stop) {
                    steps++;
                    BlockState state = section.getBlockState(at[0] & 15, at[1] & 15, at[2] & 15);
                    if (!state.isAir()) {
                        visit.cell(new BlockPos(at[0], at[1], at[2]), state);
                    }
                    at[axis]++;
                }
            }
        }
    }
}
