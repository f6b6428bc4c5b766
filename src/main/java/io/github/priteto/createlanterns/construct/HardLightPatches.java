package io.github.priteto.createlanterns.construct;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.PatchesPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.ShipLink;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Hard-light patches marked on Sable bodies.
 *
 * <p>Marks are kept per body, stored in the body's own user data as block positions, and mirrored
 * to the clients in the body's dimension. Each marked position is kept with the game time it formed.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class HardLightPatches {
    /** The body's user-data key for its marks. */
    static final String TAG = "createlanterns_patches";

    /** Ticks between sweeps that dissolve marks whose owner is no longer linked to their body. */
    private static final int CHECK_LOADED_TICKS = 20;

    /** The marks of every body currently carrying any, by body. */
    private static final Map<UUID, Marks> MARKS = new ConcurrentHashMap<>();

    /** Bodies whose marks have changed since the last broadcast. */
    private static final Set<UUID> CHANGED = ConcurrentHashMap.newKeySet();

    /** Positions reported gone per body, settled on the next tick. */
    private static final Map<UUID, LongSet> GONE = new HashMap<>();

    /** Bodies created since the last tick, whose marks may be waiting in their saved tags. */
    private static final Set<UUID> ADDED = ConcurrentHashMap.newKeySet();

    /**
     * The marks of bodies being carried to another dimension, until {@link #carried} sees where the
     * bodies went.
     */
    private static final Map<UUID, Marks> CARRYING = new HashMap<>();

    /** Bodies whose marks have been removed, with the dimension they were in (for clients to clear). */
    private static final Map<UUID, ResourceKey<Level>> CLEARED = new ConcurrentHashMap<>();

    /** Set while {@link #removeNow} clears marked blocks. */
    private static boolean removing;

    /**
     * The owner of the body whose marks are being removed.
     *
     * <p>Only meaningful while {@link #removing} is set.
     */
    @Nullable
    private static UUID removingFor;

    /** The client's patch check, set through {@link #setClientCheck}. */
    private static BiPredicate<Level, BlockPos> seenOnClient = (level, pos) -> false;

    /**
     * The marks one body carries.
     */
    public static final class Marks {
        public final UUID body;
        final ResourceKey<Level> dimension;
        public final UUID owner;
        public final Spectrum band;
        /**
         * A second band, or {@code null} when the owner has only one.
         */
        @Nullable
        public final Spectrum second;
        /**
         * Where each patch stands, as block positions.
         *
         * <p>Replaced whole rather than edited in place, so a reader can iterate it while the server
         * adds and unmarks, with nothing to lock.
         */
        private volatile LongOpenHashSet positions = new LongOpenHashSet();

        /** The game time each patch formed, sent to clients. */
        private final Long2LongOpenHashMap formedAt = new Long2LongOpenHashMap();

        /** The game time this body began dissolving, or {@code -1} if it is whole. */
        long dissolvingAt = -1L;
        /** How many ticks the dissolve takes, fixed when it starts. */
        int dissolveTicks;

        Marks(UUID body, ResourceKey<Level> dimension, UUID owner, Spectrum band, @Nullable Spectrum second) {
            this.body = body;
            this.dimension = dimension;
            this.owner = owner;
            this.band = band;
            this.second = second;
        }

        /** Whether there is a mark at {@code pos}. */
        public boolean has(long pos) {
            return positions.contains(pos);
        }

        public int size() {
            return positions.size();
        }

        /**
         * The current positions.
         *
         * <p>The server replaces the set rather than mutating it, so it can be read while marks change.
         */
        public LongSet positions() {
            return positions;
        }

        /** When the patch at {@code pos} formed, or {@code 0} when unknown. */
        public long formedAt(long pos) {
            // Marks read back from a saved tag also report 0.
            return formedAt.getOrDefault(pos, 0L);
        }

        public boolean dissolving() {
            // Any start time of 0 or more counts as dissolving, and -1 means whole.
            return dissolvingAt >= 0L;
        }

        /**
         * When this body began dissolving, or {@code -1} if it is whole.
         */
        public long dissolvingAt() {
            return dissolvingAt;
        }

        public int dissolveTicks() {
            return dissolveTicks;
        }

        /**
         * Adds newly marked positions with the time they formed.
         *
         * <p>Replaces {@link #positions} rather than editing it in place, so a reader iterating the
         * old one keeps a consistent view instead of one caught half-written.
         */
        private void add(LongCollection more, long now) {
            // Each edit copies the whole set, so its cost grows with the body's mark count.
            LongOpenHashSet next = new LongOpenHashSet(positions);
            next.addAll(more);
            for (long pos : more) {
                // A position marked again gets the new time.
                formedAt.put(pos, now);
            }
            positions = next;
        }

        /** Adds positions that already carry their formation times. */
        private void add(Long2LongMap more) {
            LongOpenHashSet next = new LongOpenHashSet(positions);
            next.addAll(more.keySet());
            // Times already held for the same positions are overwritten.
            formedAt.putAll(more);
            positions = next;
        }

        /** Removes positions and their formation times. */
        private void remove(LongCollection gone) {
            LongOpenHashSet next = new LongOpenHashSet(positions);
            next.removeAll(gone);
            for (long pos : gone) {
                formedAt.remove(pos);
            }
            positions = next;
        }
    }

    private HardLightPatches() { }

    /** Sets the check used for client-side levels. */
    public static void setClientCheck(BiPredicate<Level, BlockPos> patches) {
        // Until this is set, client-side checks always answer false.
        seenOnClient = patches;
    }

    public static boolean any() {
        return !MARKS.isEmpty();
    }

    public static boolean removing() {
        return removing;
    }

    /**
     * The owner of the body whose marks are being removed right now, or {@code null} when nothing is
     * being removed.
     */
    @Nullable
    public static UUID removingFor() {
        return removingFor;
    }

    /**
     * Whether there is a patch at {@code pos}; on the client, answered by the client check.
     */
    public static boolean at(Level level, BlockPos pos) {
        if (level.isClientSide()) {
            return seenOnClient.test(level, pos);
        }
        Marks marks = marksAt(level, pos);
        return marks != null && marks.has(pos.asLong());
    }

    /** The owner of the patch at {@code pos}, or {@code null}; always {@code null} on the client. */
    @Nullable
    public static UUID ownerAt(Level level, BlockPos pos) {
        Marks marks = level.isClientSide() ? null : marksAt(level, pos);
        return marks != null && marks.has(pos.asLong()) ? marks.owner : null;
    }

    /** The marks of the body containing {@code pos}, if any. */
    @Nullable
    private static Marks marksAt(Level level, BlockPos pos) {
        if (MARKS.isEmpty()) {
            return null;
        }
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        return body != null ? MARKS.get(body.getUniqueId()) : null;
    }

    /** The marks of a body, or {@code null} for one that carries none. */
    @Nullable
    public static Marks of(UUID body) {
        return MARKS.get(body);
    }

    /** Whether {@code body} has a mark at {@code pos}. */
    static boolean has(UUID body, long pos) {
        Marks marks = MARKS.get(body);
        return marks != null && marks.has(pos);
    }

    /** How many marks the owner has on bodies that are not dissolving. */
    public static int count(UUID owner) {
        int count = 0;
        for (Marks marks : MARKS.values()) {
            if (marks.owner.equals(owner) && !marks.dissolving()) {
                count += marks.size();
            }
        }
        return count;
    }

    /**
     * Every body's marks in {@code dimension}.
     */
    public static List<Marks> in(ResourceKey<Level> dimension) {
        List<Marks> found = new ArrayList<>();
        for (Marks marks : MARKS.values()) {
            // Compared by identity, which relies on ResourceKey instances being interned.
            if (marks.dimension == dimension) {
                found.add(marks);
            }
        }
        return found;
    }

    /**
     * Marks {@code positions} of {@code body}, formed now.
     *
     * @return whether the marks were added; {@code false} when the body's marks belong to another
     *     owner or are dissolving
     */
    static boolean mark(ServerLevel level, ServerSubLevel body, UUID owner, Spectrum band,
            @Nullable Spectrum second, LongCollection positions) {
        // Every position in one call shares the same formation time.
        Long2LongOpenHashMap formed = new Long2LongOpenHashMap(positions.size());
        long now = level.getGameTime();
        for (long pos : positions) {
            formed.put(pos, now);
        }
        return mark(level, body, owner, band, second, formed);
    }

    /** Marks positions with the times they formed. */
    private static boolean mark(ServerLevel level, ServerSubLevel body, UUID owner, Spectrum band,
            @Nullable Spectrum second, Long2LongMap formed) {
        Marks marks = MARKS.get(body.getUniqueId());
        // A body holds one owner's marks, and takes no new ones while it dissolves.
        if (marks != null && (!marks.owner.equals(owner) || marks.dissolving())) {
            return false;
        }
        if (marks == null) {
            marks = new Marks(body.getUniqueId(), level.dimension(), owner, band, second);
            MARKS.put(body.getUniqueId(), marks);
        }
        marks.add(formed);
        save(body, marks);
        // The body has marks again, so it is no longer cleared.
        CLEARED.remove(body.getUniqueId());
        // Send only the new marks, to the players in this dimension.
        if (!level.players().isEmpty()) {
            // New marks go straight out as an ADDED change rather than through CHANGED, so clients
            // get only the new positions.
            PacketDistributor.sendToPlayersInDimension(level, change(marks, PatchesPayload.Change.ADDED, formed));
        }
        return true;
    }

    /**
     * Gives the marks already on {@code body} to {@code owner}, with {@code bands} painting them.
     */
    public static void adopt(ServerLevel level, ServerSubLevel body, UUID owner, List<Spectrum> bands) {
        Marks marks = MARKS.get(body.getUniqueId());
        if (marks == null || bands.isEmpty()) {
            return;
        }
        Spectrum band = bands.getFirst();
        Spectrum second = bands.size() > 1 ? bands.get(1) : null;
        // Nothing to do when owner and bands are unchanged.
        if (marks.owner.equals(owner) && !marks.dissolving() && marks.band == band && marks.second == second) {
            return;
        }
        // The marks are rebuilt under the new owner, keeping the times they formed.
        Marks adopted = new Marks(marks.body, marks.dimension, owner, band, second);
        Long2LongOpenHashMap formed = new Long2LongOpenHashMap(marks.size());
        for (long pos : marks.positions()) {
            formed.put(pos, marks.formedAt(pos));
        }
        adopted.add(formed);
        MARKS.put(body.getUniqueId(), adopted);
        save(body, adopted);
        // Queued, so the whole body goes out with the new owner and bands on the next send.
        CHANGED.add(body.getUniqueId());
    }

    /**
     * Records that the block at {@code pos} in {@code body} may be gone; settled by
     * {@link #flushGone}.
     */
    static void gone(UUID body, long pos) {
        // A plain HashMap, read and cleared by flushGone on the server tick.
        GONE.computeIfAbsent(body, it -> new LongOpenHashSet()).add(pos);
    }

    /** Settles what {@link #gone} recorded: marks whose block is still missing are removed. */
    static void flushGone(MinecraftServer server) {
        if (GONE.isEmpty()) {
            return;
        }
        // Copied and cleared before the loop, so anything recorded while this runs lands in a
        // fresh map and is settled on the next tick.
        Map<UUID, LongSet> gone = new HashMap<>(GONE);
        GONE.clear();
        for (Map.Entry<UUID, LongSet> entry : gone.entrySet()) {
            Marks marks = MARKS.get(entry.getKey());
            ServerLevel level = marks != null ? server.getLevel(marks.dimension) : null;
            if (level == null) {
                continue;
            }
            LongArrayList still = new LongArrayList();
            for (long pos : entry.getValue()) {
                // A position counts only if it is still marked and its block is still missing. A
                // block that came back within the tick keeps its mark.
                if (marks.has(pos) && ShipRepairs.missing(level.getBlockState(BlockPos.of(pos)))) {
                    still.add(pos);
                }
            }
            unmark(level, marks, still);
        }
    }

    /**
     * Removes the mark at {@code pos} of {@code body}.
     */
    public static void unmark(ServerLevel level, UUID body, BlockPos pos) {
        Marks marks = MARKS.get(body);
        if (marks != null && marks.has(pos.asLong())) {
            unmark(level, marks, LongArrayList.of(pos.asLong()));
        }
    }

    /**
     * Removes marks of a body and tells clients.
     */
    private static void unmark(ServerLevel level, Marks marks, LongCollection positions) {
        unmark(level, marks, positions, true);
    }

    /**
     * @param tell whether clients should be told
     */
    private static void unmark(ServerLevel level, Marks marks, LongCollection positions, boolean tell) {
        // An empty list changes nothing: no save and no notice.
        if (positions.isEmpty()) {
            return;
        }
        marks.remove(positions);
        ServerSubLevel body = SableConstructs.subLevel(level, marks.body);
        // Only the call that actually takes the body out of MARKS records it as cleared, and only
        // when clients are told. A silent unmark during a move leaves CLEARED alone.
        if (marks.size() == 0 && MARKS.remove(marks.body) != null && tell) {
            // An emptied body is reported to clients as cleared.
            CLEARED.put(marks.body, marks.dimension);
        }
        if (body != null) {
            // Saving an emptied body drops the tag from its user data.
            save(body, marks);
        }
        if (tell) {
            CHANGED.add(marks.body);
        }
    }

    /**
     * Carries a set of marks from one body to another, with its positions re-expressed as
     * {@code targets}.
     */
    static void move(ServerLevel fromLevel, UUID from, List<BlockPos> positions, ServerLevel toLevel, ServerSubLevel to,
                     List<BlockPos> targets) {
        Marks marks = MARKS.get(from);
        if (marks == null) {
            return;
        }
        Marks there = MARKS.get(to.getUniqueId());
        // Marks only move onto a body with none, the same body, or one of the same owner that is not
        // dissolving.
        if (marks.dissolving() || there != null && there != marks
                && (!there.owner.equals(marks.owner) || there.dissolving())) {
            // Otherwise the marked blocks are removed.
            removeNow(fromLevel, from, positions);
            return;
        }
        LongArrayList leaving = new LongArrayList(positions.size());
        Long2LongOpenHashMap arriving = new Long2LongOpenHashMap(positions.size());
        // positions and targets are matched by index, so targets needs at least as many entries as
        // positions.
        for (int i = 0; i < positions.size(); i++) {
            long pos = positions.get(i).asLong();
            if (marks.has(pos)) {
                leaving.add(pos);
                // Each keeps the time it formed.
                arriving.put(targets.get(i).asLong(), marks.formedAt(pos));
            }
        }
        // When none of the positions are marked, nothing is unmarked or sent.
        if (leaving.isEmpty()) {
            return;
        }
        // Built before unmarking, while the formation times are still known.
        PatchesPayload left = change(marks, PatchesPayload.Change.LEFT, leaving);
        // Silent here: the leaving positions are sent just below, and the arrival by mark.
        unmark(fromLevel, marks, leaving, false);
        if (!fromLevel.players().isEmpty()) {
            PacketDistributor.sendToPlayersInDimension(fromLevel, left);
        }
        mark(toLevel, to, marks.owner, marks.band, marks.second, arriving);
    }

    /**
     * Dissolves the marks of every body belonging to {@code owner}.
     *
     * @param server
     *                 the server, to reach the body's level with
     * @param owner
     *                 the owner whose marks these are
     * @param fade
     *                 whether to fade at all — {@code false} removes them at once
     */
    public static void dissolve(MinecraftServer server, UUID owner, boolean fade) {
        // Iterates a copy, because removing marks takes entries out of MARKS.
        for (Marks marks : List.copyOf(MARKS.values())) {
            if (marks.owner.equals(owner)) {
                dissolve(server, marks, fade);
            }
        }
    }

    private static void dissolve(MinecraftServer server, Marks marks, boolean fade) {
        ServerLevel level = server.getLevel(marks.dimension);
        // With the level gone the marks are dropped without notifying clients, since there is no
        // one in that dimension to tell.
        if (level == null) {
            MARKS.remove(marks.body);
            return;
        }
        if (!fade) {
            removeAll(level, marks.body);
            return;
        }
        // A body already dissolving keeps its first start time and length, so a repeated call does
        // not restart the fade. With fade false the earlier branch removes even a dissolving body
        // at once.
        if (marks.dissolving()) {
            return;
        }
        marks.dissolvingAt = level.getGameTime();
        // The length is fixed from the mark count at this moment. Later unmarking does not shorten
        // it.
        marks.dissolveTicks = SableConstructs.lightTicks(marks.size());
        // Saved to the body, with a sound where the marks are.
        ServerSubLevel body = SableConstructs.subLevel(level, marks.body);
        if (body != null) {
            save(body, marks);
            Vec3 at = middle(level, marks);
            if (at != null) {
                level.playSound(null, at.x, at.y, at.z, GLSounds.CONSTRUCT_REMOVE.get(), SoundSource.PLAYERS,
                        0.8F, 1F);
            }
        }
        CHANGED.add(marks.body);
        // The server tick removes the marks once the dissolve has run its ticks.
    }

    /** Removes every marked block of a body. */
    public static void removeAll(ServerLevel level, UUID body) {
        Marks marks = MARKS.get(body);
        if (marks == null) {
            return;
        }
        List<BlockPos> all = new ArrayList<>();
        for (long pos : marks.positions()) {
            all.add(BlockPos.of(pos));
        }
        removeNow(level, body, all);
    }

    /**
     * Removes the marked blocks at {@code positions}, spilling what they hold, and unmarks the loaded
     * ones.
     */
    static void removeNow(ServerLevel level, UUID id, List<BlockPos> positions) {
        ServerSubLevel body = SableConstructs.subLevel(level, id);
        // Without the body there are no blocks to clear, so the marks are dropped and clients told
        // to clear them.
        if (body == null) {
            // Without the body there are no blocks to clear, only the marks.
            Marks marks = MARKS.remove(id);
            if (marks != null) {
                CLEARED.put(id, marks.dimension);
                CHANGED.add(id);
            }
            return;
        }
        List<BlockPos> cleared = new ArrayList<>();
        // What stood in each cleared cell, for the notifications afterwards.
        List<BlockState> was = new ArrayList<>();
        LongArrayList handled = new LongArrayList();
        Marks owned = MARKS.get(id);
        // Both flags stay set through the spilling and the clearing, so code reacting to these
        // block changes can tell they come from here. The finally resets them even if a spill
        // throws.
        removing = true;
        // Taken from the marks as they stand before anything is cleared. It is null when the body
        // carries none.
        removingFor = owned != null ? owned.owner : null;
        try {
            for (BlockPos pos : positions) {
                // Unloaded positions are neither cleared nor unmarked, so their marks survive.
                if (!level.isLoaded(pos)) {
                    continue;
                }
                // Every loaded position is unmarked, air or not.
                handled.add(pos.asLong());
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                // Every block spills before any is cleared, and positions come out in world
                // coordinates for the drops.
                HardLight.spillOwn(level, pos, level.getBlockEntity(pos), outOf(level, pos));
                cleared.add(pos);
                was.add(state);
            }
            for (BlockPos pos : cleared) {
                // Cleared without neighbour updates; the notifications follow below.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
            }
        } finally {
            removing = false;
            removingFor = null;
        }
        // Looked up again after clearing, so nothing is unmarked if the body's marks were removed
        // in the meantime.
        Marks marks = MARKS.get(id);
        if (marks != null) {
            unmark(level, marks, handled);
        }
        // Neighbours are notified once every block is cleared.
        for (int i = 0; i < cleared.size(); i++) {
            BlockPos pos = cleared.get(i);
            // Flag 3 notifies neighbours and clients, and 512 is the usual recursion budget for
            // those updates.
            SubLevelAssemblyHelper.markAndNotifyBlock(level, pos, level.getChunkAt(pos), was.get(i),
                    Blocks.AIR.defaultBlockState(), 3, 512);
        }
    }

    /** A marked position in the world, for the sound to come from. */
    @Nullable
    private static Vec3 middle(ServerLevel level, Marks marks) {
        // The position set has no order, so this is whichever marked position comes first, not a
        // centre.
        for (long pos : marks.positions()) {
            return outOf(level, BlockPos.of(pos));
        }
        return null;
    }

    /** A block position given in the world rather than the hull it stands in. */
    static Vec3 outOf(ServerLevel level, BlockPos pos) {
        // Uses the block's centre, offset by 0.5 on each axis.
        var at = dev.ryanhcode.sable.Sable.HELPER.projectOutOfSubLevel(level,
                new org.joml.Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                new org.joml.Vector3d());
        return new Vec3(at.x, at.y, at.z);
    }

    /**
     * Writes a body's marks into its user data, so the marks ride with the body wherever it goes.
     *
     * <p>The rest of the user data is copied over unchanged.
     */
    private static void save(ServerSubLevel body, Marks marks) {
        // The existing user data is copied rather than edited, then set back whole.
        CompoundTag data = body.getUserDataTag() != null ? body.getUserDataTag().copy() : new CompoundTag();
        if (marks.size() == 0) {
            data.remove(TAG);
        } else {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("owner", marks.owner);
            tag.putString("band", marks.band.name());
            if (marks.second != null) {
                tag.putString("band2", marks.second.name());
            }
            // "at" and "formed" are parallel arrays: entry i of one belongs to entry i of the
            // other.
            long[] positions = marks.positions().toLongArray();
            long[] formed = new long[positions.length];
            for (int i = 0; i < positions.length; i++) {
                formed[i] = marks.formedAt(positions[i]);
            }
            tag.putLongArray("at", positions);
            tag.putLongArray("formed", formed);
            if (marks.dissolving()) {
                tag.putLong("dissolving", marks.dissolvingAt);
                tag.putInt("dissolveTicks", marks.dissolveTicks);
            }
            data.put(TAG, tag);
        }
        body.setUserDataTag(data);
    }

    /** Reads a body's marks back out, or {@code null} for a body that carries none. */
    @Nullable
    private static Marks load(ServerLevel level, ServerSubLevel body) {
        CompoundTag data = body.getUserDataTag();
        if (data == null || !data.contains(TAG)) {
            return null;
        }
        CompoundTag tag = data.getCompound(TAG);
        // A tag without an owner is treated as carrying no marks.
        if (!tag.hasUUID("owner")) {
            return null;
        }
        Spectrum band = GLRegistries.byName(tag.getString("band"));
        Spectrum second = tag.contains("band2") ? GLRegistries.byName(tag.getString("band2")) : null;
        Marks marks = new Marks(body.getUniqueId(), level.dimension(), tag.getUUID("owner"), band, second);
        LongArrayList positions = LongArrayList.wrap(tag.getLongArray("at"));
        // Loaded marks count as formed at time 0.
        marks.add(positions, 0L);
        if (tag.contains("dissolving")) {
            marks.dissolvingAt = tag.getLong("dissolving");
            marks.dissolveTicks = tag.getInt("dissolveTicks");
        }
        return marks;
    }

    /**
     * Notes a body's marks before the body is carried to another dimension.
     */
    public static void carrying(ServerSubLevel body) {
        Marks marks = MARKS.get(body.getUniqueId());
        if (marks != null) {
            // Only bodies that carry marks are noted.
            CARRYING.put(body.getUniqueId(), marks);
        }
    }

    /**
     * Moves the carried marks onto the bodies they arrived as, offset to where the blocks are.
     */
    public static void carried(ServerLevel from, ServerLevel to, Map<UUID, ServerSubLevel> moved,
            Map<UUID, Vec3i> offsets) {
        for (Map.Entry<UUID, Marks> entry : new LinkedHashMap<>(CARRYING).entrySet()) {
            Marks marks = entry.getValue();
            ServerSubLevel copy = moved.get(entry.getKey());
            // Nothing arrived and the body is still in the old dimension: its marks stay.
            boolean left = SableConstructs.subLevel(from, entry.getKey()) != null;
            // There are three outcomes. A body that did not arrive but still sits in the old
            // dimension keeps its marks. One that did not arrive and is gone is only cleared. One
            // that arrived has its marks rebuilt under the copy's id.
            if ((copy == null || copy.isRemoved()) && left) {
                continue;
            }
            MARKS.remove(entry.getKey());
            CHANGED.add(entry.getKey());
            // The old dimension is recorded, so send clears the body for the players who could see
            // it there.
            CLEARED.put(entry.getKey(), from.dimension());
            if (copy == null || copy.isRemoved()) {
                continue;
            }
            // With no offset given, positions carry over unchanged.
            Vec3i offset = offsets.getOrDefault(entry.getKey(), Vec3i.ZERO);
            Marks arrived = new Marks(copy.getUniqueId(), to.dimension(), marks.owner, marks.band, marks.second);
            Long2LongOpenHashMap formed = new Long2LongOpenHashMap(marks.size());
            for (long pos : marks.positions()) {
                formed.put(BlockPos.of(pos).offset(offset).asLong(), marks.formedAt(pos));
            }
            arrived.add(formed);
            // A dissolving body keeps dissolving across a crossing too, from the same moment.
            arrived.dissolvingAt = marks.dissolvingAt;
            arrived.dissolveTicks = marks.dissolveTicks;
            MARKS.put(copy.getUniqueId(), arrived);
            save(copy, arrived);
            CHANGED.add(copy.getUniqueId());
        }
        CARRYING.clear();
    }

    /** Removes every marked block and clears all state. */
    public static void clear(MinecraftServer server) {
        // Iterates a copy because removeAll takes bodies out of MARKS. Bodies whose level is
        // missing are dropped by the clears below.
        for (Marks marks : List.copyOf(MARKS.values())) {
            ServerLevel level = server.getLevel(marks.dimension);
            if (level != null) {
                removeAll(level, marks.body);
            }
        }
        // Whatever is left is cleared, so no state outlives this call.
        MARKS.clear();
        CHANGED.clear();
        GONE.clear();
        ADDED.clear();
        CARRYING.clear();
        CLEARED.clear();
    }

    @SubscribeEvent
    static void onContainerReady(dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent event) {
        // Only server containers are observed. Client sub-levels never reach ADDED.
        if (!(event.getContainer() instanceof dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container)) {
            return;
        }
        container.addObserver(new dev.ryanhcode.sable.api.sublevel.SubLevelObserver() {
            @Override
            public void onSubLevelAdded(SubLevel subLevel) {
                if (subLevel instanceof ServerSubLevel) {
                    ADDED.add(subLevel.getUniqueId());
                }
            }

            @Override
            public void onSubLevelRemoved(SubLevel subLevel, dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason reason) {
                // Bodies crossing dimensions keep their marks for carried.
                if (Crossings.moving() || CARRYING.containsKey(subLevel.getUniqueId())) {
                    return;
                }
                Marks marks = MARKS.remove(subLevel.getUniqueId());
                if (marks == null) {
                    return;
                }
                CLEARED.put(subLevel.getUniqueId(), marks.dimension);
                CHANGED.add(subLevel.getUniqueId());
            }
        });
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        flushGone(server);
        // Bodies added since the last tick may carry marks saved in their tags.
        if (!ADDED.isEmpty()) {
            // Copied because the observer can add bodies while this runs. Every level is tried,
            // since the id alone does not say which dimension holds the body.
            for (UUID id : List.copyOf(ADDED)) {
                for (ServerLevel level : server.getAllLevels()) {
                    ServerSubLevel body = SableConstructs.subLevel(level, id);
                    // The containsKey check keeps marks already in memory, such as those carried
                    // puts on an arriving copy, from being overwritten by the older copy saved in
                    // the tag.
                    if (body != null && !MARKS.containsKey(id)) {
                        Marks marks = load(level, body);
                        if (marks != null) {
                            MARKS.put(id, marks);
                            CHANGED.add(id);
                            // Marks whose owner is no longer linked to the body are removed.
                            if (!marks.owner.equals(ShipLink.linkedTo(id))) {
                                removeAll(level, id);
                            }
                        }
                    }
                }
            }
            ADDED.clear();
        }
        // Finished dissolves are removed.
        for (Marks marks : List.copyOf(MARKS.values())) {
            if (!marks.dissolving()) {
                continue;
            }
            ServerLevel level = server.getLevel(marks.dimension);
            if (level == null) {
                MARKS.remove(marks.body);
            } else if (level.getGameTime() >= marks.dissolvingAt + marks.dissolveTicks) {
                removeAll(level, marks.body);
            }
        }
        // Every CHECK_LOADED_TICKS ticks, marks on loaded bodies whose owner is no longer linked to
        // them start dissolving.
        if (server.getTickCount() % CHECK_LOADED_TICKS == 0) {
            for (Marks marks : List.copyOf(MARKS.values())) {
                ServerLevel level = server.getLevel(marks.dimension);
                // Bodies that are not loaded are skipped, so their marks neither fade nor get
                // checked until the body is present.
                if (marks.dissolving() || level == null || SableConstructs.subLevel(level, marks.body) == null) {
                    continue;
                }
                if (!marks.owner.equals(ShipLink.linkedTo(marks.body))) {
                    dissolve(server, marks, true);
                }
            }
        }
        // Sent last, after every change this tick, so each changed body goes out once as a whole.
        send(server);
    }

    /** Sends changed and cleared bodies to the players in their dimension. */
    private static void send(MinecraftServer server) {
        if (CHANGED.isEmpty()) {
            return;
        }
        List<UUID> changed = List.copyOf(CHANGED);
        CHANGED.clear();
        for (UUID id : changed) {
            Marks marks = MARKS.get(id);
            // CLEARED is consulted only when the body has no marks. mark takes the body out of
            // CLEARED when it is marked again.
            ResourceKey<Level> dimension = marks != null ? marks.dimension : CLEARED.remove(id);
            ServerLevel level = dimension != null ? server.getLevel(dimension) : null;
            // When nobody is in the dimension the change is dropped, since CHANGED is already
            // cleared. Players who enter later get everything through sendAll.
            if (level == null || level.players().isEmpty()) {
                continue;
            }
            // Changed bodies are sent whole; removed ones as cleared.
            PacketDistributor.sendToPlayersInDimension(level, marks != null ? payload(marks) : PatchesPayload.cleared(id));
        }
    }

    /** A payload carrying all of a body's marks with the times they formed. */
    public static PatchesPayload payload(Marks marks) {
        List<PatchesPayload.Patch> patches = new ArrayList<>(marks.size());
        for (long pos : marks.positions()) {
            patches.add(new PatchesPayload.Patch(pos, marks.formedAt(pos)));
        }
        return payload(marks, PatchesPayload.Change.WHOLE, patches);
    }

    /** A payload with the given positions and their formation times. */
    private static PatchesPayload change(Marks marks, PatchesPayload.Change change, Long2LongMap formed) {
        List<PatchesPayload.Patch> patches = new ArrayList<>(formed.size());
        for (Long2LongMap.Entry entry : formed.long2LongEntrySet()) {
            patches.add(new PatchesPayload.Patch(entry.getLongKey(), entry.getLongValue()));
        }
        return payload(marks, change, patches);
    }

    /**
     * A payload with the given positions, timed from the body's marks.
     */
    private static PatchesPayload change(Marks marks, PatchesPayload.Change change, LongCollection positions) {
        List<PatchesPayload.Patch> patches = new ArrayList<>(positions.size());
        for (long pos : positions) {
            patches.add(new PatchesPayload.Patch(pos, marks.formedAt(pos)));
        }
        return payload(marks, change, patches);
    }

    private static PatchesPayload payload(Marks marks, PatchesPayload.Change change, List<PatchesPayload.Patch> patches) {
        // A missing second band is sent as -1.
        return new PatchesPayload(marks.body, marks.owner, marks.band.hardLight(),
                marks.second != null ? marks.second.hardLight() : -1, marks.dissolvingAt, marks.dissolveTicks, change, patches);
    }

    /** Sends a player every body's marks in their dimension. */
    private static void sendAll(ServerPlayer player) {
        // Reset first, so marks from elsewhere are dropped.
        PacketDistributor.sendToPlayer(player, PatchesPayload.RESET);
        for (Marks marks : in(player.level().dimension())) {
            PacketDistributor.sendToPlayer(player, payload(marks));
        }
    }

    @SubscribeEvent
    static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    @SubscribeEvent
    static void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }

    @SubscribeEvent
    static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendAll(player);
        }
    }
}
