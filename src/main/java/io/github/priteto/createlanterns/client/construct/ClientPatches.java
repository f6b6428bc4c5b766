/*
 * Keeps the client's view of which blocks on each ship (sub-level) are patches, fed by server
 * PatchesPayload messages through update. update builds a fresh Ship record, moves blocks that
 * stop being patches into a short linger window, then rebuild publishes two volatile snapshot sets
 * (marked and hidden) that render-side queries such as isPatch and hides read without locking.
 * refresh marks the affected render sections dirty and queues block entity visuals to be added or
 * removed. tick expires lingering and left entries, and clear drops all state at once.
 */
package io.github.priteto.createlanterns.client.construct;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.network.PatchesPayload;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ClientPatches {

    private ClientPatches() {}

    // Blocks that stop being patches stay hidden for up to one second (20 ticks) before they are
    // drawn again.
    private static final int LINGER_TICKS = 20;

    /**
     * Shared empty set used as the snapshot value whenever nothing is marked or hidden, so readers
     * can bail out with one isEmpty check.
     */
    private static final LongOpenHashSet NONE = new LongOpenHashSet();

    // Plain ConcurrentHashMap (NOT Collections.synchronizedMap) — iteration is lock-free
    private static final Map<UUID, Ship> SHIPS = new ConcurrentHashMap<>();
    // BlockState snapshot and linger end tick for each block
    private static final Long2ObjectOpenHashMap<Lingering> LINGERING = new Long2ObjectOpenHashMap<>();
    // Positions the server reported as left, with the tick until which they count as left quietly
    private static final Long2LongOpenHashMap LEFT = new Long2LongOpenHashMap();

    // Snapshots rebuilt on change: patch positions, and patches plus lingering blocks to hide
    private static volatile LongOpenHashSet marked = NONE;
    private static volatile LongOpenHashSet hidden = NONE;

    /**
     * One ship's patch state: the last payload, its patch positions, each position's formed-at
     * tick, and a construct entry built from the payload's colors and light.
     */
    public record Ship(UUID id, PatchesPayload payload, LongOpenHashSet positions,
                       Long2LongOpenHashMap formed, ConstructsPayload.Entry entry) {
        public boolean dissolving() {
            return payload.dissolving();
        }

        /**
         * Positions with no recorded formed tick give 0.
         */
        public long formedAt(long pos) {
            return formed.getOrDefault(pos, 0L);
        }

        public UUID owner() {
            return payload.owner();
        }

        public int size() {
            return positions.size();
        }
    }

    private record Lingering(BlockState state, long until) {}

    /**
     * Applies one server message. A reset drops every ship; otherwise the ship's sets are either
     * built from scratch or copied and edited, so the old Ship stays intact for the diff further
     * down.
     */
    public static void update(PatchesPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        LongSet changed = new LongOpenHashSet();

        // Each former patch either lingers (level loaded, block not air) or is queued for an
        // immediate redraw.
        if (payload.reset()) {
            for (Ship ship : SHIPS.values()) {
                for (long pos : ship.positions()) {
                    if (!linger(level, pos)) changed.add(pos);
                }
            }
            SHIPS.clear();
            rebuild();
            refresh(level, changed);
            return;
        }

        Ship before = SHIPS.get(payload.ship());

        // An incremental change for an unknown ship is handled as a whole replacement, since there
        // is no earlier set to edit.
        boolean whole = payload.change() == PatchesPayload.Change.WHOLE || before == null;
        LongOpenHashSet positions = whole ? new LongOpenHashSet(payload.patches().size()) : new LongOpenHashSet(before.positions());
        Long2LongOpenHashMap formed = whole ? new Long2LongOpenHashMap(payload.patches().size()) : new Long2LongOpenHashMap(before.formed());

        if (payload.change() == PatchesPayload.Change.LEFT) {
            // Example: at game time 1000 the entry ends at 1020. With no level loaded it gets 0,
            // which tick removes as soon as game time is above 0.
            long until = level != null ? level.getGameTime() + LINGER_TICKS : 0L;
            for (PatchesPayload.Patch patch : payload.patches()) {
                positions.remove(patch.pos());
                formed.remove(patch.pos());
                LEFT.put(patch.pos(), until);
            }
        } else {
            for (PatchesPayload.Patch patch : payload.patches()) {
                positions.add(patch.pos());
                formed.put(patch.pos(), patch.formedAt());
            }
        }

        // An emptied ship is removed rather than kept with no positions, so any() and mine() only
        // ever see ships that still have patches.
        if (positions.isEmpty()) {
            SHIPS.remove(payload.ship());
        } else {
            // A dissolving ship gets a light carrying the payload's dissolve start and length;
            // otherwise the steady light is used.
            ConstructsPayload.Light light = payload.dissolving()
                    ? new ConstructsPayload.Light(0L, 0, payload.dissolvingAt(), payload.dissolveTicks())
                    : ConstructsPayload.Light.STEADY;
            var entry = new ConstructsPayload.Entry(payload.ship(), payload.owner(), false,
                    payload.color(), payload.color2(), light, "");
            SHIPS.put(payload.ship(), new Ship(payload.ship(), payload, positions, formed, entry));
        }

        // Positions the ship lost are redrawn now unless linger keeps them hidden a while longer.
        if (before != null) {
            for (long pos : before.positions()) {
                if (!positions.contains(pos) && !linger(level, pos)) {
                    changed.add(pos);
                }
            }
        }

        // Newly added, non-air positions need a redraw unless they were only lingering
        for (long pos : positions) {
            // A position that was lingering and becomes a patch again stays hidden the whole time,
            // so it needs no redraw; removing it here also ends its linger.
            if (LINGERING.remove(pos) != null) continue;
            if (before == null || !before.positions().contains(pos)) {
                // Air is skipped when a level is loaded; with no level every new position is
                // queued, but refresh then returns without doing anything.
                if (level == null || !level.getBlockState(BlockPos.of(pos)).isAir()) {
                    changed.add(pos);
                }
            }
        }

        // The snapshots must be rebuilt before refresh, because refresh calls hides(), which reads
        // the new hidden set.
        rebuild();
        refresh(level, changed);
    }

    /**
     * Whether the server recently reported the block at {@code pos} as having left its construct.
     */
    public static boolean leftQuietly(long pos) {
        // Entries stay until tick sees game time pass their end tick.
        return !LEFT.isEmpty() && LEFT.containsKey(pos);
    }

    /**
     * Stores a snapshot of the block so it stays hidden for LINGER_TICKS; returns false, meaning
     * the caller redraws at once, when there is no level or the block is air.
     */
    private static boolean linger(@Nullable ClientLevel level, long pos) {
        if (level == null) return false;
        BlockState state = level.getBlockState(BlockPos.of(pos));
        if (state.isAir()) return false;
        LINGERING.put(pos, new Lingering(state, level.getGameTime() + LINGER_TICKS));
        return true;
    }

    /**
     * Expiry uses strict less-than, so an entry ending at tick T is still present during tick T
     * and removed at T + 1.
     */
    public static void tick(ClientLevel level) {
        if (!LEFT.isEmpty()) {
            long time = level.getGameTime();
            LEFT.long2LongEntrySet().removeIf(entry -> entry.getLongValue() < time);
        }
        if (LINGERING.isEmpty()) return;
        LongSet changed = new LongOpenHashSet();
        long now = level.getGameTime();
        ObjectIterator<Long2ObjectMap.Entry<Lingering>> it = LINGERING.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            long pos = entry.getLongKey();
            Lingering lingering = entry.getValue();
            // A lingering block stays hidden only while its window is open and the position still
            // holds the same state object; any state change there ends the linger early and
            // redraws it.
            if (now < lingering.until() && level.getBlockState(BlockPos.of(pos)) == lingering.state()) continue;
            it.remove();
            changed.add(pos);
        }
        if (changed.isEmpty()) return;
        rebuild();
        refresh(level, changed);
    }

    /**
     * Builds new sets instead of editing the published ones, then swaps the volatile fields, so a
     * reader holding an older set never sees it change. marked holds only patches, while hidden
     * also includes lingering positions.
     */
    private static void rebuild() {
        LongOpenHashSet patches = new LongOpenHashSet();
        for (Ship ship : SHIPS.values()) patches.addAll(ship.positions());

        LongOpenHashSet all = new LongOpenHashSet(patches);
        all.addAll(LINGERING.keySet());

        marked = patches.isEmpty() ? NONE : patches;
        hidden = all.isEmpty() ? NONE : all;
    }

    /**
     * Only positions inside a client sub-level that has not been removed are touched; others are
     * skipped.
     */
    private static void refresh(@Nullable ClientLevel level, LongSet changed) {
        if (level == null || changed.isEmpty()) return;

        VisualizationManager manager = VisualizationManager.get(level);
        LongSet sections = new LongOpenHashSet();
        for (long at : changed) {
            BlockPos pos = BlockPos.of(at);
            if (Sable.HELPER.getContaining(level, pos) instanceof ClientSubLevel subLevel && !subLevel.isRemoved()) {
                SubLevelRenderData data = subLevel.getRenderData();
                if (data != null) {
                    // The block's own section and the sections of its six neighbours are dirtied,
                    // since a change on a section edge affects faces drawn in the neighbouring
                    // section.
                    dirty(data, sections, pos);
                    for (Direction direction : Direction.values()) dirty(data, sections, pos.relative(direction));
                }
                // Block entity visuals follow the new hidden state: they are queued for removal
                // while hidden and re-added once shown again.
                BlockEntity blockEntity = manager != null ? level.getBlockEntity(pos) : null;
                if (blockEntity == null) continue;
                if (hides(at)) {
                    manager.blockEntities().queueRemove(blockEntity);
                } else {
                    manager.blockEntities().queueAdd(blockEntity);
                }
            }
        }
    }

    /**
     * sections collects the sections already marked during this refresh, so each is set dirty once
     * even when many changed blocks share it.
     */
    private static void dirty(SubLevelRenderData data, LongSet sections, BlockPos pos) {
        long section = SectionPos.asLong(pos);
        if (sections.add(section)) {
            data.setDirty(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section), false);
        }
    }

    public static boolean any() {
        return !SHIPS.isEmpty();
    }

    public static Collection<Ship> ships() {
        return SHIPS.values();
    }

    @Nullable
    public static Ship of(@Nullable SubLevel subLevel) {
        // Looks the ship up by the sub-level's unique id; null for a null sub-level or when no
        // ships are known.
        return subLevel != null && !SHIPS.isEmpty() ? SHIPS.get(subLevel.getUniqueId()) : null;
    }

    @Nullable
    public static Ship of(UUID id) {
        return SHIPS.get(id);
    }

    /**
     * A server-side level always gets false.
     */
    public static boolean isPatch(Level level, BlockPos pos) {
        return level.isClientSide() && marked.contains(pos.asLong());
    }

    /**
     * Reads the volatile field once, so the emptiness check and the lookup use the same snapshot.
     */
    public static boolean hides(BlockPos pos) {
        LongOpenHashSet now = hidden;
        return !now.isEmpty() && now.contains(pos.asLong());
    }

    public static boolean hides(long pos) {
        LongOpenHashSet now = hidden;
        return !now.isEmpty() && now.contains(pos);
    }

    public static boolean hidesAny() {
        return !hidden.isEmpty();
    }

    // Construct entry of the patch at pos, or null if it is not a patch
    @Nullable
    public static ConstructsPayload.Entry entry(Level level, BlockPos pos) {
        // The marked check is a fast rejection; the ship lookup then confirms that the position
        // belongs to the ship that contains it, since marked pools positions from all ships.
        if (!isPatch(level, pos)) return null;
        Ship ship = of(Sable.HELPER.getContaining(level, pos));
        return ship != null && ship.positions().contains(pos.asLong()) ? ship.entry() : null;
    }

    public static @Nullable ConstructsPayload.Entry entry(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        return level != null && !SHIPS.isEmpty() ? entry(level, blockEntity.getBlockPos()) : null;
    }

    /**
     * Sums patch counts over the owner's ships that are not dissolving; e.g. ships of 5 and 3
     * patches, the second dissolving, give 5.
     */
    public static int mine(UUID owner) {
        int count = 0;
        for (Ship ship : SHIPS.values()) {
            if (ship.owner().equals(owner) && !ship.dissolving()) count += ship.size();
        }
        return count;
    }

    /**
     * Resets all state, including lingering and left blocks, without refreshing any render
     * section.
     */
    public static void clear() {
        SHIPS.clear();
        LINGERING.clear();
        LEFT.clear();
        marked = NONE;
        hidden = NONE;
    }
}
