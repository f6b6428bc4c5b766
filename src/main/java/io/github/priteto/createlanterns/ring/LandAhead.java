/*
 * Keeps chunks loaded ahead of players who ride a ring body or are carried in ring flight, so land
 * is generated before they reach it. Each server tick first clears settling tickets whose chunks
 * finished or timed out. It then samples each qualifying player into a Motion, releases leads not
 * sampled, publishes a snapshot of fast fliers, and in lead() trims chunks that left the band
 * around the heading before granting new tickets along a grid-walked path. Grants are limited per
 * flier, globally, per tick and by unready count. Released chunks still generating move to a
 * settling ticket rather than unloading, and held must equal the sum of all leads' chunk sets.
 */
package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.LandAheadSettings;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.Util;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

@EventBusSubscriber(modid = "createlanterns")
public final class LandAhead {

    /**
     * Keyed by the flier's UUID, so each flier's ticket on a chunk is added and removed
     * independently of any other's.
     */
    public static final TicketType<UUID> CHUNK_TICKET =
            TicketType.create("createlanterns:land_ahead", UUID::compareTo);

    /**
     * Keyed the same way as CHUNK_TICKET, so settle() removes exactly the ticket release() added.
     */
    public static final TicketType<UUID> SETTLING_TICKET =
            TicketType.create("createlanterns:land_settling", UUID::compareTo);

    /**
     * 600 ticks is 30 seconds at 20 ticks per second; after that a settling ticket is dropped even
     * if its chunk never became ready.
     */
    static final int SETTLE_TICKS = 600;

    static final long SETTLE_ON_STOP_MILLIS = 10_000L;

    /**
     * Pending settling tickets in the order added; settle() scans all of them every tick.
     */
    private static final List<Settling> SETTLING = new ArrayList<>();

    /**
     * Radius passed with every ticket add and remove; a removal only matches an add made with the
     * same value.
     */
    public static final int REACH = 1;

    /**
     * Minimum reach in blocks, one chunk width; below it path() returns nothing, wanted() keeps
     * nothing and no Ahead entry is published.
     */
    public static final double LEAST = 16.0;

    /**
     * This and the two margins below, in blocks, bound the band wanted() keeps: 16 behind the
     * flier, 32 past the reach, 32 to either side of the heading line.
     */
    public static final double BEHIND = 16.0;

    public static final double SIDE_MARGIN = 32.0;

    public static final double AHEAD_MARGIN = 32.0;

    /**
     * Motion's ring holds SEEN + 1 samples, so velocity spans at most 10 ticks.
     */
    public static final int SEEN = 10;

    /**
     * lead() shrinks a flier's request so held unready chunks plus new tickets stay at or under
     * this.
     */
    public static final int MAX_UNREADY_CHUNKS = 8;

    /**
     * A move between consecutive samples longer than this many blocks is taken as a teleport and
     * restarts the Motion.
     */
    public static final double MAX_SAMPLE_JUMP = 150.0;

    private static final long[] NONE = new long[0];

    /**
     * Insertion order here decides tie-breaks in the global cap and the index order share() scans.
     */
    private static final Map<UUID, Lead> LEADS = new LinkedHashMap<>();

    /**
     * Every ticket added increments it; drop(), letGo() and the trim in lead() decrement it.
     */
    private static int held;

    /**
     * Advanced on each share() call so ties rotate among fliers; share() uses floorMod, so
     * overflow past Integer.MAX_VALUE still yields a valid index.
     */
    private static int turn;

    private static long spent;

    /**
     * Replaced whole each tick by an immutable list; volatile so a reader on another thread sees a
     * complete list.
     */
    private static volatile List<Ahead> ahead = List.of();

    private LandAhead() {
    }

    /**
     * Per-player tracking: motion history, the ordered set of chunks holding a CHUNK_TICKET for
     * this flier, and values copied out at each sample.
     */
    private static final class Lead {

        final UUID flier;

        /**
         * Dimension and body of the last sample; a change in either releases the chunks and resets
         * the motion.
         */
        @Nullable
        ResourceKey<net.minecraft.world.level.Level> dimension;

        @Nullable
        UUID body;

        final Motion motion = new Motion();

        /**
         * Linked order lets drop() remove the most recently added chunk, the farthest along the
         * way among those added together.
         */
        final LongLinkedOpenHashSet chunks = new LongLinkedOpenHashSet();

        /**
         * x, z is the body's pose position when riding, else the player's; vx, vz is measured
         * velocity in blocks per tick.
         */
        double x, z, vx, vz;

        /**
         * The player's own position, published in Ahead even while x, z track a body.
         */
        double playerX, playerZ;

        /**
         * Peak recent speed along the last heading, in blocks per tick; path(), wanted() and the
         * Ahead check all use it rather than vx, vz.
         */
        double leadX, leadZ;

        /**
         * Chunks to hold this tick, nearest first, cut at the world border.
         */
        long[] way = NONE;

        /**
         * Cleared at the start of each updateLeads; a lead still false after sampling is released
         * and removed.
         */
        boolean seen;

        boolean inSpace;

        Lead(UUID flier) {
            this.flier = flier;
        }
    }

    /**
     * speed is blocks per tick; aheadX, aheadZ is the offset in blocks after seconds, e.g. a lead
     * of 2 blocks per tick over 3 seconds gives 120.
     */
    public record Ahead(ResourceKey<net.minecraft.world.level.Level> dimension,
                        double x, double z, double speed,
                        double aheadX, double aheadZ) {
    }

    public static List<Ahead> ahead() {
        return ahead;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    public static void tick(MinecraftServer server) {
        long start = System.nanoTime();
        try {
            settle(server, false);
            updateLeads(server);
        } finally {
            // Set in finally so a tick that throws still records its time.
            spent = System.nanoTime() - start;
        }
    }

    private static void updateLeads(MinecraftServer server) {
        LandAheadSettings settings = GLConfig.SERVER.landAhead();
        double seconds = settings.seconds();
        long now = server.getTickCount();
        boolean on = settings.enabled();
        for (Lead lead : LEADS.values()) lead.seen = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            recordSample(player, now, seconds);
        }
        List<Ahead> fast = new ArrayList<>();
        Iterator<Lead> it = LEADS.values().iterator();
        while (it.hasNext()) {
            Lead lead = it.next();
            // recordSample skipped this player (dead, spectator, body sub-level missing, or
            // neither riding nor carried), so its tickets go now.
            if (!lead.seen) {
                letGo(server, lead);
                it.remove();
                continue;
            }
            // Reach from the lead velocity, e.g. 1 block per tick over 1 second is 20 blocks, at
            // least LEAST, so the flier is published.
            if (on && !lead.inSpace && reach(lead.leadX, lead.leadZ, seconds) >= LEAST) {
                fast.add(new Ahead(lead.dimension, lead.playerX, lead.playerZ,
                        Math.hypot(lead.vx, lead.vz),
                        lead.leadX * 20.0 * seconds, lead.leadZ * 20.0 * seconds));
            }
        }
        ahead = fast.isEmpty() ? List.of() : List.copyOf(fast);
        // When disabled, leads keep sampling but hold no chunks.
        if (!on) {
            for (Lead lead : LEADS.values()) letGo(server, lead);
            return;
        }
        lead(server, settings, seconds);
    }

    private static void recordSample(ServerPlayer player, long now, double seconds) {
        if (!player.isAlive() || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        UUID body = RingRide.riding(player);
        double x, z;
        if (body != null) {
            ServerSubLevel deck = SableConstructs.subLevel(level, body);
            // Returns before seen is set, so the lead is released this tick.
            if (deck == null) return;
            Vector3dc pos = deck.logicalPose().position();
            x = pos.x();
            z = pos.z();
        } else if (RingFlight.carries(player)) {
            x = player.getX();
            z = player.getZ();
        } else {
            return;
        }
        Lead lead = LEADS.computeIfAbsent(player.getUUID(), Lead::new);
        // Positions from another dimension or body are in another frame; keeping old samples would
        // show a false jump in velocity.
        if (lead.dimension != level.dimension() || !Objects.equals(lead.body, body)) {
            letGo(player.getServer(), lead);
            lead.motion.forget();
            lead.dimension = level.dimension();
            lead.body = body;
        }
        lead.motion.recordSample(now, x, z);
        lead.x = x;
        lead.z = z;
        lead.playerX = player.getX();
        lead.playerZ = player.getZ();
        lead.vx = lead.motion.vx();
        lead.vz = lead.motion.vz();
        // Window in ticks over which peak speed is kept, e.g. 1.5 seconds gives 30 ticks.
        double[] led = lead.motion.lead(Math.round(seconds * 20.0));
        lead.leadX = led[0];
        lead.leadZ = led[1];
        lead.inSpace = Cosmonautics.deepSpace(level);
        lead.seen = true;
    }

    private static void lead(MinecraftServer server, LandAheadSettings settings, double seconds) {
        int perFlier = settings.chunksPerFlier();
        int most = settings.maxChunks();
        Lead[] leads = LEADS.values().toArray(new Lead[0]);
        for (Lead lead : leads) {
            ServerLevel level = server.getLevel(lead.dimension);
            lead.way = level == null || lead.inSpace ? NONE
                    : within(level.getWorldBorder(), path(lead.x, lead.z, lead.leadX, lead.leadZ,
                    seconds, perFlier));
            LongListIterator it = lead.chunks.iterator();
            while (it.hasNext()) {
                long chunk = it.nextLong();
                // The band is wider than the way, so chunks just passed or slightly off a shifting
                // line are not released and re-requested each tick.
                if (level == null || lead.inSpace
                        || !wanted(chunk, lead.x, lead.z, lead.leadX, lead.leadZ, seconds)) {
                    release(level, chunk, lead.flier);
                    it.remove();
                    held--;
                }
            }
            while (lead.chunks.size() > perFlier) drop(server, lead);
        }
        // Takes one chunk at a time from whoever holds most, ties to the earliest lead, stopping
        // if all are empty.
        while (held > most) {
            Lead fullest = null;
            for (Lead lead : leads) {
                if (fullest == null || lead.chunks.size() > fullest.chunks.size()) fullest = lead;
            }
            if (fullest == null || fullest.chunks.isEmpty()) break;
            drop(server, fullest);
        }
        int[] want = new int[leads.length];
        int[] holds = new int[leads.length];
        for (int i = 0; i < leads.length; i++) {
            for (long chunk : leads[i].way) {
                if (!leads[i].chunks.contains(chunk)) want[i]++;
            }
            holds[i] = leads[i].chunks.size();
            ServerLevel level = server.getLevel(leads[i].dimension);
            if (level != null) {
                // E.g. with 5 held chunks unready, at most 3 new ones are requested.
                want[i] = Math.min(want[i], Math.max(0, MAX_UNREADY_CHUNKS - unreadyCount(level, leads[i].chunks)));
            }
        }
        int[] give = share(want, holds, perFlier, most, settings.chunksPerTick(), turn++);
        for (int i = 0; i < leads.length; i++) {
            Lead lead = leads[i];
            if (give[i] == 0) continue;
            // give is nonzero only if want was, which needs a non-empty way, which needs this
            // level, so the lookup finds it.
            ServerLevel level = Objects.requireNonNull(server.getLevel(lead.dimension));
            for (long chunk : lead.way) {
                if (give[i] == 0) break;
                if (lead.chunks.add(chunk)) {
                    level.getChunkSource().addRegionTicket(CHUNK_TICKET, new ChunkPos(chunk),
                            REACH, lead.flier);
                    held++;
                    give[i]--;
                }
            }
        }
    }

    /**
     * Unlike ready(), a chunk with no visible holder counts as unready here.
     */
    private static int unreadyCount(ServerLevel level, LongLinkedOpenHashSet chunks) {
        int unreadyCount = 0;
        for (LongListIterator held = chunks.iterator(); held.hasNext(); ) {
            var visible = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(held.nextLong());
            if (visible == null || visible.getTickingChunk() == null) unreadyCount++;
        }
        return unreadyCount;
    }

    /**
     * Returns the way up to the first chunk outside the border; later chunks are dropped even if
     * back inside.
     */
    private static long[] within(WorldBorder border, long[] way) {
        for (int i = 0; i < way.length; i++) {
            if (!border.isWithinBounds(new ChunkPos(way[i]))) return Arrays.copyOf(way, i);
        }
        return way;
    }

    /**
     * With the level gone release() removes no ticket, but the chunk and counter are still taken
     * off.
     */
    private static void drop(MinecraftServer server, Lead lead) {
        release(server.getLevel(lead.dimension), lead.chunks.removeLastLong(), lead.flier);
        held--;
    }

    /**
     * Without a server or dimension no ticket can be removed, but the set and counter are still
     * cleared so held stays consistent.
     */
    private static void letGo(@Nullable MinecraftServer server, Lead lead) {
        if (lead.chunks.isEmpty()) return;
        ServerLevel level = server == null || lead.dimension == null ? null : server.getLevel(lead.dimension);
        for (LongListIterator held = lead.chunks.iterator(); held.hasNext(); ) {
            release(level, held.nextLong(), lead.flier);
        }
        held -= lead.chunks.size();
        lead.chunks.clear();
    }

    private static void release(@Nullable ServerLevel level, long chunk, UUID flier) {
        if (level == null) return;
        ChunkPos pos = new ChunkPos(chunk);
        // A chunk still generating keeps a settling ticket until it is done
        if (!ready(level, chunk)) {
            level.getChunkSource().addRegionTicket(SETTLING_TICKET, pos, REACH, flier);
            SETTLING.add(new Settling(level.dimension(), chunk, flier,
                    level.getServer().getTickCount()));
        }
        // The settling ticket is added before this removal so the chunk's ticket never lapses in
        // between.
        level.getChunkSource().removeRegionTicket(CHUNK_TICKET, pos, REACH, flier);
    }

    /**
     * Only a holder that exists but has no ticking chunk yet counts as not ready; an unloaded
     * chunk counts as ready.
     */
    static boolean ready(ServerLevel level, long chunk) {
        ChunkHolder holder = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(chunk);
        return holder == null || holder.getTickingChunk() != null;
    }

    /**
     * An entry stays only while its level exists, all is false, the chunk is unready and it is
     * younger than SETTLE_TICKS; otherwise its ticket (if the level exists) and entry are removed.
     */
    private static void settle(MinecraftServer server, boolean all) {
        long now = server.getTickCount();
        Iterator<Settling> it = SETTLING.iterator();
        while (it.hasNext()) {
            Settling settling = it.next();
            ServerLevel level = server.getLevel(settling.dimension());
            if (level != null && !all && !ready(level, settling.chunk())
                    && now - settling.since() < SETTLE_TICKS) {
                continue;
            }
            if (level != null) {
                level.getChunkSource().removeRegionTicket(SETTLING_TICKET,
                        new ChunkPos(settling.chunk()), REACH, settling.flier());
            }
            it.remove();
        }
    }

    private static boolean unsettled(MinecraftServer server) {
        for (Settling settling : SETTLING) {
            ServerLevel level = server.getLevel(settling.dimension());
            if (level != null && !ready(level, settling.chunk())) return true;
        }
        return false;
    }

    /**
     * Runs queued chunk tasks on the calling thread so generating chunks can finish, parking 2 ms
     * when no level had work, then clears every settling ticket regardless.
     */
    static void settleBeforeStopping(MinecraftServer server) {
        long until = Util.getMillis() + SETTLE_ON_STOP_MILLIS;
        while (unsettled(server) && Util.getMillis() < until) {
            boolean worked = false;
            for (ServerLevel level : server.getAllLevels()) {
                worked |= level.getChunkSource().pollTask();
            }
            if (!worked) LockSupport.parkNanos(2_000_000L);
        }
        if (unsettled(server)) {
            CreateLanterns.LOGGER.warn("Some land ahead of a flier was still being made when the server stopped");
        }
        settle(server, true);
    }

    public static int settling() {
        return SETTLING.size();
    }

    private record Settling(ResourceKey<net.minecraft.world.level.Level> dimension,
                            long chunk, UUID flier, long since) {
    }

    @SubscribeEvent
    static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forget(player);
    }

    /**
     * Releases at once instead of waiting for the next tick's unseen check.
     */
    public static void forget(ServerPlayer player) {
        Lead lead = LEADS.remove(player.getUUID());
        if (lead != null) letGo(player.getServer(), lead);
    }

    @SubscribeEvent
    static void onServerStopping(ServerStoppingEvent event) {
        // Leads are released before waiting so their unready chunks join SETTLING and get pumped.
        for (Lead lead : LEADS.values()) letGo(event.getServer(), lead);
        LEADS.clear();
        settleBeforeStopping(event.getServer());
        held = 0;
        ahead = List.of();
    }

    public static int held() {
        return held;
    }

    public static long spent() {
        return spent;
    }

    /**
     * Chunks in insertion order; NONE when the flier has no lead.
     */
    public static long[] held(UUID flier) {
        Lead lead = LEADS.get(flier);
        return lead == null ? NONE : lead.chunks.toLongArray();
    }

    /**
     * Measured velocity, not the lead velocity, in blocks per tick.
     */
    @Nullable
    public static double[] seen(UUID flier) {
        Lead lead = LEADS.get(flier);
        return lead == null ? null : new double[]{lead.vx, lead.vz};
    }

    /**
     * Distance in blocks over seconds at 20 ticks per second; a non-finite speed or seconds at or
     * below zero gives 0.
     */
    public static double reach(double vx, double vz, double seconds) {
        double speed = Math.hypot(vx, vz);
        return Double.isFinite(speed) && seconds > 0 ? speed * 20.0 * seconds : 0;
    }

    public static long[] path(double x, double z, double vx, double vz, double seconds, int most) {
        double reach = reach(vx, vz, seconds);
        // Written as !(reach >= LEAST) so a NaN reach is rejected too.
        if (!(reach >= LEAST) || most <= 0 || !Double.isFinite(x) || !Double.isFinite(z)) return NONE;
        double speed = Math.hypot(vx, vz);
        double dx = vx / speed;
        double dz = vz / speed;
        // Walk the chunk grid along the heading, one crossed chunk edge at a time
        int cx = (int) Math.floor(x / 16.0);
        int cz = (int) Math.floor(z / 16.0);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // nextX, nextZ are distances along the heading to the first chunk edge on each axis;
        // apartX, apartZ are distances between successive edges.
        double nextX = stepX > 0 ? ((cx + 1) * 16.0 - x) / dx
                : stepX < 0 ? (x - cx * 16.0) / -dx : Double.POSITIVE_INFINITY;
        double nextZ = stepZ > 0 ? ((cz + 1) * 16.0 - z) / dz
                : stepZ < 0 ? (z - cz * 16.0) / -dz : Double.POSITIVE_INFINITY;
        double apartX = stepX != 0 ? 16.0 / Math.abs(dx) : Double.POSITIVE_INFINITY;
        double apartZ = stepZ != 0 ? 16.0 / Math.abs(dz) : Double.POSITIVE_INFINITY;
        // Sizes the array as the chunk-grid distance to the end point plus 3; most caps it
        // further. E.g. from (0,0) heading +x with reach 40: edges at 16 and 32 are crossed, 48
        // exceeds reach, giving chunks (0,0), (1,0), (2,0), trimmed from 5 slots.
        long crossed = Math.abs((long) Math.floor((x + dx * reach) / 16.0)
                - cx) + Math.abs((long) Math.floor((z + dz * reach) / 16.0) - cz) + 3;
        long[] way = new long[(int) Math.min(most, crossed)];
        int n = 0;
        way[n++] = ChunkPos.asLong(cx, cz);
        while (n < way.length) {
            if (nextX < nextZ) {
                if (nextX > reach) break;
                cx += stepX;
                nextX += apartX;
            } else {
                if (nextZ > reach) break;
                cz += stepZ;
                nextZ += apartZ;
            }
            way[n++] = ChunkPos.asLong(cx, cz);
        }
        return n == way.length ? way : Arrays.copyOf(way, n);
    }

    /**
     * E.g. heading +x from (0,0) with reach 40: chunk (3,1) has centre (56,24), along 56 is within
     * 72 and aside 24 within 32, so it is kept.
     */
    public static boolean wanted(long chunk, double x, double z, double vx, double vz, double seconds) {
        double reach = reach(vx, vz, seconds);
        if (!(reach >= LEAST)) return false;
        double speed = Math.hypot(vx, vz);
        double dx = vx / speed;
        double dz = vz / speed;
        double ox = ChunkPos.getX(chunk) * 16.0 + 8.0 - x;
        double oz = ChunkPos.getZ(chunk) * 16.0 + 8.0 - z;
        double along = ox * dx + oz * dz;
        double aside = Math.abs(ox * dz - oz * dx);
        return along >= -BEHIND && along <= reach + AHEAD_MARGIN && aside <= SIDE_MARGIN;
    }

    /**
     * E.g. held [2,0], want [5,5], perFlier 4, most 10, perTick 3, first 0: room [2,4], three
     * units go to 1, 1, then 0 on the tie, giving [1,2].
     */
    public static int[] share(int[] want, int[] held, int perFlier, int most, int perTick, int first) {
        int n = want.length;
        int[] give = new int[n];
        int[] room = new int[n];
        long total = 0;
        for (int i = 0; i < n; i++) {
            total += held[i];
            room[i] = Math.max(0, Math.min(want[i], perFlier - held[i]));
        }
        // Hand out one chunk at a time to the flier holding the fewest, starting the scan at a rotating index
        long left = Math.min(perTick, most - total);
        // If the total already exceeds most, left starts negative and nothing is given.
        for (; left > 0; left--) {
            int pick = -1;
            for (int k = 0; k < n; k++) {
                int i = Math.floorMod(first + k, n);
                if (give[i] < room[i]
                        && (pick < 0 || held[i] + give[i] < held[pick] + give[pick])) {
                    pick = i;
                }
            }
            if (pick < 0) break;
            give[pick]++;
        }
        return give;
    }

    /**
     * Keeps recent positions in a ring and measures velocity as oldest-to-newest displacement over
     * their tick gap, plus a deque of (tick, speed) whose front is the top speed in a window, read
     * by lead().
     */
    static final class Motion {

        /**
         * In blocks per tick; heading updates only above it, so slowing or stopping keeps the last
         * heading.
         */
        static final double CRAWL = 0.05;

        private final long[] ticks = new long[SEEN + 1];
        private final double[] xs = new double[SEEN + 1];
        private final double[] zs = new double[SEEN + 1];
        private int count;
        private int newest;
        private final ArrayDeque<double[]> fastest = new ArrayDeque<>();
        private double headingX, headingZ;

        void recordSample(long tick, double x, double z) {
            // A second sample in the same tick replaces the first, including that tick's speed
            // entry.
            if (count > 0 && ticks[newest] == tick) {
                count--;
                newest = Math.floorMod(newest - 1, ticks.length);
                if (!fastest.isEmpty() && fastest.peekLast()[0] == tick) fastest.pollLast();
            }
            // A tick gap or a long jump restarts history so velocity never spans a pause or
            // teleport.
            if (count > 0 && (tick != ticks[newest] + 1
                    || Math.hypot(x - xs[newest], z - zs[newest]) > MAX_SAMPLE_JUMP)) {
                forget();
            }
            newest = (newest + 1) % ticks.length;
            ticks[newest] = tick;
            xs[newest] = x;
            zs[newest] = z;
            count = Math.min(count + 1, ticks.length);
            // E.g. x of 0, 2, ..., 20 at ticks 100 to 110 gives vx 20 / 10 = 2 blocks per tick.
            double vx = vx(), vz = vz();
            double speed = Math.hypot(vx, vz);
            // Keeps a falling run of speeds so the front is the top speed in the window
            while (!fastest.isEmpty() && fastest.peekLast()[1] <= speed) fastest.pollLast();
            fastest.addLast(new double[]{tick, speed});
            if (speed > CRAWL) {
                headingX = vx / speed;
                headingZ = vz / speed;
            }
        }

        void forget() {
            count = 0;
            fastest.clear();
            headingZ = headingX = 0;
        }

        /**
         * Evicts speeds at or before the newest tick minus ticks, so top is the peak over that
         * window; eviction is permanent, so a later longer window cannot recover them. Returns
         * heading times top.
         */
        double[] lead(long ticks) {
            if (count == 0) return new double[2];
            long since = this.ticks[newest] - ticks;
            while (!fastest.isEmpty() && fastest.peekFirst()[0] <= since) fastest.pollFirst();
            double top = fastest.isEmpty() ? 0 : fastest.peekFirst()[1];
            return new double[]{headingX * top, headingZ * top};
        }

        double vx() {
            // Zero until two samples exist, since one sample has no tick gap to divide by.
            return count < 2 ? 0.0 : (xs[newest] - xs[oldest()]) / (ticks[newest] - ticks[oldest()]);
        }

        double vz() {
            return count < 2 ? 0.0 : (zs[newest] - zs[oldest()]) / (ticks[newest] - ticks[oldest()]);
        }

        /**
         * E.g. newest 3 and count 11 gives floorMod(-7, 11) = 4, the slot right after newest.
         */
        private int oldest() {
            return Math.floorMod(newest - count + 1, ticks.length);
        }
    }

}
