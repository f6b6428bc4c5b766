/*
 * Keeps the server's latest constructs as an immutable map keyed by construct id, replaced whole
 * on each update. update records when a construct stops being designed, drops finish times for
 * constructs that vanished, and refreshes Flywheel visibility for sub-levels whose construct
 * appeared or went away. The entry lookups map sub-levels, block entities, positions and
 * contraption entities to an entry through Sable's containing sub-level, and designing turns a
 * recorded finish time into a fading weight. clear empties both the map and the finish times.
 */
package io.github.priteto.createlanterns.client.construct;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import io.github.priteto.createlanterns.network.ConstructsPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The constructs the server last sent, kept for client-side rendering.
 */
public final class ClientConstructs {

    /**
     * Replaced as a whole and never changed in place; while it is empty, the entry lookups return
     * null early without asking Sable.
     */
    private static volatile Map<UUID, ConstructsPayload.Entry> known = Map.of();

    /** The game time at which each construct stopped being designed. */
    private static final Map<UUID, Long> FINISHED = new ConcurrentHashMap<>();

    /** Ticks over which a finished design fades out. */
    private static final float SETTLE_TICKS = 10f;

    private ClientConstructs() {
    }

    public static void update(List<ConstructsPayload.Entry> entries) {
        Map<UUID, ConstructsPayload.Entry> next = new HashMap<>();
        for (ConstructsPayload.Entry entry : entries) next.put(entry.id(), entry);
        // The old map has to be read before known is replaced, because the loop below compares
        // each entry's old designing flag with its new one.
        Map<UUID, ConstructsPayload.Entry> before = known;
        known = Map.copyOf(next);

        ClientLevel timed = Minecraft
                .getInstance().level;
        for (ConstructsPayload.Entry entry : entries) {
            ConstructsPayload.Entry old = before.get(entry.id());
            // A finish time is stored only when designing goes from true to false; with no loaded
            // level nothing is stored, so designing() then gives 0 at once instead of fading.
            if (old != null && old.designing() && !entry.designing() && timed != null) {
                FINISHED.put(entry.id(), timed.getGameTime());
            }
        }
        // Removes finish times for constructs missing from this update, so FINISHED holds only ids
        // that are still known.
        FINISHED.keySet().retainAll(next.keySet());

        // Constructs that appeared or went away.
        Set<UUID> moved = new HashSet<>(next.keySet());
        // Builds the symmetric difference of ids, new ones here and dropped ones on the next line.
        // For example, before {A, B} and next {B, C} gives {C, A}; B is not refreshed even if its
        // fields changed.
        moved.removeAll(before.keySet());
        for (UUID id : before.keySet()) if (!next.containsKey(id)) moved.add(id);

        ClientLevel level =
                Minecraft.getInstance().level;
        ClientSubLevelContainer system = level == null ? null
                : SubLevelContainer.getContainer(level);
        if (system == null) return;

        // Only sub-levels that still exist and are not removed get refreshed. refresh reads
        // isConstruct from the new map, so a new construct is hidden and a dropped one is shown
        // again.
        for (UUID id : moved) {
            if (system.getSubLevel(id) instanceof ClientSubLevel live
                    && !live.isRemoved()) refresh(level, live);
        }
    }

    public static void clear() {
        known = Map.of();
        FINISHED.clear();
    }

    /**
     * 1 while the construct is being designed, then fading to 0 over {@link #SETTLE_TICKS} after
     * the design finished.
     */
    public static float designing(ConstructsPayload.Entry it, double time) {
        if (it.designing()) return 1f;
        Long since = FINISHED.get(it.id());
        if (since == null) return 0f;
        // Fraction of the fade elapsed. For example, finished at 100 and time 105 gives raw 0.5,
        // which returns 1 - 0.5 = 0.5; at time 102, raw 0.2 returns 1 - 0.104 = 0.896.
        float raw = (float) ((time - since) / SETTLE_TICKS);
        if (raw >= 1f) {
            // Once the fade is complete the finish time is discarded, so later calls take the null
            // branch and return 0 directly.
            FINISHED.remove(it.id());
            return 0f;
        }
        // Smoothstep ease.
        return 1f - raw * raw * (3f - 2f * raw);
    }

    /** The construct this sub-level belongs to, if any. */
    public static @Nullable ConstructsPayload.Entry entry(
            @Nullable SubLevel level) {
        return level == null ? null : known.get(level.getUniqueId());
    }

    /** Whether this sub-level is a construct. */
    public static boolean isConstruct(
            @Nullable SubLevel level) {
        return entry(level) != null;
    }

    public static @Nullable ConstructsPayload.Entry entry(BlockEntity be) {
        if (known.isEmpty()) return null;
        Level level = be.getLevel();
        return level == null ? null
                : entry(Sable.HELPER.getContaining(level, be.getBlockPos()));
    }

    /** The construct containing this position, if any. */
    public static @Nullable ConstructsPayload.Entry entry(Level level,
                                                          BlockPos at) {
        if (known.isEmpty()) return null;
        return entry(Sable.HELPER.getContaining(level, at));
    }

    public static @Nullable ConstructsPayload.Entry entry(Entity entity) {
        if (known.isEmpty()) return null;
        // Only contraption entities are looked up; any other entity gives null wherever it stands.
        if (entity instanceof AbstractContraptionEntity) {
            return entry(Sable.HELPER.getContaining(entity));
        }
        return null;
    }

    /** Whether any construct is known at all. */
    public static boolean any() {
        return !known.isEmpty();
    }

    /** The newest construct of {@code owner} that is still forming, if any. */
    public static @Nullable ConstructsPayload.Entry forming(UUID owner, double time) {
        ConstructsPayload.Entry close = null;
        for (ConstructsPayload.Entry it : known.values()) {
            ConstructsPayload.Light l = it.light();
            if (!it.owner().equals(owner)) continue;
            // Skips constructs with no form time, ones already dissolving (dissolvingAt of 0 or
            // more), and ones fully formed. Among the rest, the largest formedAt wins.
            if (l.formTicks() <= 0 || l.dissolvingAt() >= 0 || l.formed(time) >= 1f) continue;
            if (close == null || l.formedAt() > close.light().formedAt()) close = it;
        }
        return close;
    }

    /** The newest construct of {@code owner} that is still dissolving, if any. */
    public static @Nullable ConstructsPayload.Entry dissolving(UUID owner, double time) {
        ConstructsPayload.Entry close = null;
        for (ConstructsPayload.Entry it : known.values()) {
            ConstructsPayload.Light l = it.light();
            if (!it.owner().equals(owner)) continue;
            // A negative dissolvingAt means the construct is not dissolving, and a finished
            // dissolve is skipped; the largest dissolvingAt wins.
            if (l.dissolvingAt() < 0 || l.dissolved(time) >= 1f) continue;
            if (close == null || l.dissolvingAt() > close.light().dissolvingAt()) close = it;
        }
        return close;
    }

    /** The construct with this id, if known. */
    public static @Nullable ConstructsPayload.Entry entry(UUID id) {
        return known.get(id);
    }

    /** The id of the construct the local player is designing, if any. */
    public static @Nullable UUID myDesign() {
        LocalPlayer own = Minecraft.getInstance().player;
        if (own == null) return null;
        for (ConstructsPayload.Entry it : known.values()) {
            if (it.designing() && it.owner().equals(own.getUUID())) return it.id();
        }
        return null;
    }

    /** Whether this is a construct the local player is designing. */
    public static boolean isMyDesign(@Nullable ConstructsPayload.Entry entry) {
        LocalPlayer own = Minecraft.getInstance().player;
        return entry != null && own != null && entry.designing() && entry.owner().equals(own.getUUID());
    }

    /**
     * Hides the sub-level's block entities and nearby contraptions from Flywheel if it is a
     * construct, or shows them again if not, then updates its render data.
     */
    private static void refresh(ClientLevel world, ClientSubLevel live) {
        VisualizationManager manager =
                VisualizationManager.get(world);
        if (manager != null) {
            boolean hidden = isConstruct(live);
            for (PlotChunkHolder chunk : live.getPlot().getLoadedChunks()) {
                // Iterates over a copy of the chunk's block entities rather than the live map
                // while removals or additions are queued.
                for (BlockEntity be :
                        List.copyOf(chunk.getChunk().getBlockEntities().values())) {
                    if (hidden) manager.blockEntities().queueRemove(be);
                    else manager.blockEntities().queueAdd(be);
                }
            }
            BoundingBox3ic bounds = live.getPlot().getBoundingBox();
            if (bounds != null && bounds != BoundingBox3i.EMPTY) {
                // The plot bounds include their max block, so one is added to cover that block,
                // and the box is then grown by 2 on every side. For example, bounds 0..15 become
                // 0..16 and then -2..18, so contraptions just outside the plot edge are caught
                // too.
                AABB area = new AABB(
                        bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1).inflate(2.0);
                for (AbstractContraptionEntity contraption
                        : world.getEntitiesOfClass(
                        AbstractContraptionEntity.class, area)) {
                    if (hidden) manager.entities().queueRemove(contraption);
                    else manager.entities().queueAdd(contraption);
                }
            }
        }
        // Render data is updated even when the level has no VisualizationManager.
        live.updateRenderData();
    }
}
