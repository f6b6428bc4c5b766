/*
 * Each client tick, gathers point lights from the emitters on every live sub-level and, depending
 * on client settings, from weapon and ring beam effects, then compares them per id with the lights
 * shown before. When any id's list differs, it rebuilds the immutable Lit snapshot, which groups
 * lights by the sections they reach, and reports a block light update for every section reached by
 * the old or new lights. Lighting code calls brighten or levelAt, which read the volatile snapshot
 * and raise block light where a construct light is brighter. Emitter scans are cached per
 * sub-level for a few ticks, and clear runs on level change, unload and logout.
 */
package io.github.priteto.createlanterns.client.construct;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.fx.RingBeams;
import io.github.priteto.createlanterns.client.fx.WeaponClient;
import io.github.priteto.createlanterns.construct.physics.ConstructEmitters;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.util.PointLights;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class ConstructLights {

    private ConstructLights() {}

    /**
     * Loads the class without initialising it; returns null when it is absent or fails to link, so
     * the optional slice check in covers simply never matches.
     */
    @Nullable
    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name, false, ConstructLights.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    @Nullable
    private static final Class<?> SODIUM_SLICE = findClass("net.caffeinemc.mods.sodium.client.world.LevelSlice");

    /**
     * Cached emitter lights for one sub-level and the game tick at which they were gathered.
     */
    private record Found(List<PointLights.Light> lights, long at) {}

    // Ticks before a construct's emitters are looked up again
    static final int LOOK_AGAIN_TICKS = 10;
    // Most lights shown across all constructs; the brightest ones are kept
    static final int MOST_IN_ALL = 256;

    private static final Map<UUID, Found> FOUND = new HashMap<>();
    private static final Map<UUID, List<PointLights.Light>> SHOWN = new HashMap<>();
    /**
     * Published snapshot read by brighten during meshing; it is replaced whole and never edited.
     */
    private static volatile Lit lit = Lit.NONE;

    /**
     * Counts snapshot rebuilds; read only through remeshes().
     */
    private static int remeshes;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clear();
            return;
        }
        // A different level object means the world changed, so lights from the old level are
        // dropped before updating.
        if (lit.level() != null && lit.level() != level) clear();
        update(level);
    }

    // Drop all lights when a client level unloads so they don't carry over into the next one
    @SubscribeEvent
    static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear();
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void clear() {
        FOUND.clear();
        SHOWN.clear();
        lit = Lit.NONE;
    }

    /**
     * Works in three stages: collect this tick's lights per id into now, diff against SHOWN, then
     * rebuild and invalidate sections only if some id differed.
     */
    static void update(ClientLevel level) {
        Map<UUID, List<PointLights.Light>> now = new HashMap<>();
        Set<UUID> seen = new HashSet<>();

            if (GLConfig.CLIENT.settings().castLight()) {
                ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
                if (container != null) {
                    long time = level.getGameTime();
                    for (ClientSubLevel subLevel : container.getAllSubLevels()) {
                        if (subLevel.isRemoved()) continue;
                        // Every live sub-level goes into seen even when it has no lights, so its
                        // cached scan survives the prune below.
                        seen.add(subLevel.getUniqueId());
                        List<PointLights.Light> lights = inPlot(level, subLevel, time);
                        if (lights.isEmpty()) continue;

                        ConstructsPayload.Entry entry = ClientConstructs.entry(subLevel);
                        // Fade multiplies formation progress by the part not yet dissolved; e.g.
                        // formed 0.5 and dissolved 0.2 give 0.5 × 0.8 = 0.4. Without an entry
                        // lights get full strength.
                        float fade = entry == null ? 1.0F : entry.light().formed(time) * (1.0F - entry.light().dissolved(time));
                        lights = ConstructEmitters.inWorld(subLevel, lights, fade);
                        if (!lights.isEmpty()) now.put(subLevel.getUniqueId(), lights);
                    }
                }
        }
        if (GLConfig.CLIENT.settings().laserLight()) {
            // putAll runs after the ship lights, so a weapon or ring beam list replaces a ship
            // list with the same id.
            now.putAll(WeaponClient.lights(level));
            now.putAll(RingBeams.lights(level));
        }

        // Drops cached scans for sub-levels that are gone or removed.
        FOUND.keySet().retainAll(seen);

        LongSet dirty = new LongOpenHashSet();
        boolean changed = false;
        Set<UUID> ids = new HashSet<>(SHOWN.keySet());
        ids.addAll(now.keySet());
        for (UUID id : ids) {
            List<PointLights.Light> before = SHOWN.getOrDefault(id, List.of());
            List<PointLights.Light> after = now.getOrDefault(id, List.of());
            // Unchanged ids cost nothing further; only changed ones add dirty sections.
            if (PointLights.same(before, after)) continue;

            changed = true;
            // Sections reached by the old lights are dirtied as well, so places that lose light
            // get relit. The reach here uses level + 1, one more than build uses.
            for (PointLights.Light light : before)
                PointLights.sectionsReached(light, light.level() + 1, dirty::add);

            for (PointLights.Light light : after)
                PointLights.sectionsReached(light, light.level() + 1, dirty::add);

            // Empty lists are never stored, so SHOWN only holds ids that have lights.
            if (after.isEmpty()) {
                SHOWN.remove(id);
            } else {
                SHOWN.put(id, after);
            }
        }
        if (!changed) return;

        // The snapshot is rebuilt from all of SHOWN, not just the changed ids, because the
        // brightness cap and grouping span every construct.
        lit = build(level, SHOWN);
        remeshes++;

        // Each collected section is reported as a block light update so it is re-rendered with the
        // new values.
        for (long section : dirty) {
            level.getChunkSource().onLightUpdate(LightLayer.BLOCK, SectionPos.of(section));
        }
    }

    // Light list stored for each construct and reused while it is fairly fresh
    private static List<PointLights.Light> inPlot(ClientLevel level, ClientSubLevel subLevel, long time) {
        UUID id = subLevel.getUniqueId();
        Found found = FOUND.get(id);
        // Rescans when nothing is cached, the entry is LOOK_AGAIN_TICKS or more ticks old, or game
        // time went backwards. Example: scanned at 100, reused through 109, rescanned at 110.
        if (found == null || time - found.at() >= LOOK_AGAIN_TICKS || time < found.at()) {
            found = new Found(ConstructEmitters.inPlot(level, subLevel), time);
            FOUND.put(id, found);
        }
        return found.lights();
    }

    // Snapshot of the shown lights grouped by section (do NOT mutate after this has been handed to the renderer)
    private record Lit(@Nullable ClientLevel level, Long2ObjectMap<PointLights.Light[]> bySection, int count,
                       int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /**
         * The max bounds (-1) lie below the min bounds (0), so outside is true for every section.
         */
        static final Lit NONE = new Lit(null, new Long2ObjectOpenHashMap<>(), 0, 0, 0, 0, -1, -1, -1);

        /**
         * Takes section coordinates; the bounds are inclusive.
         */
        boolean outside(int sx, int sy, int sz) {
            return sx < minX || sx > maxX || sy < minY || sy > maxY || sz < minZ || sz > maxZ;
        }
    }

    private static Lit build(ClientLevel level, Map<UUID, List<PointLights.Light>> shown) {
        // Gather all shown lights, keeping only the brightest if there are too many
        List<PointLights.Light> all = new ArrayList<>();
        for (List<PointLights.Light> lights : shown.values()) all.addAll(lights);
        if (all.isEmpty()) return Lit.NONE;

        // Example: 300 lights are sorted by level, highest first, and the 256 brightest are kept.
        // The count stored in the snapshot is taken after this cap.
        if (all.size() > MOST_IN_ALL) {
            all.sort((a, b) -> Integer.compare(b.level(), a.level()));
            all = all.subList(0, MOST_IN_ALL);
        }

        Long2ObjectOpenHashMap<List<PointLights.Light>> grouped = new Long2ObjectOpenHashMap<>();
        for (PointLights.Light light : all) {
            // A light is listed under every section it reaches, so a lookup only needs the array
            // of its own section.
            PointLights.sectionsReached(light, light.level(),
                    section -> grouped.computeIfAbsent(section, k -> new ArrayList<>()).add(light));
        }

        // Per-section arrays, brightest first, and the bounds of all lit sections
        Long2ObjectOpenHashMap<PointLights.Light[]> bySection = new Long2ObjectOpenHashMap<>(grouped.size());
        // Bounds start at the extremes so the first section sets them; levelAt uses them to reject
        // positions outside the lit box before any map lookup.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (var entry : grouped.long2ObjectEntrySet()) {
            PointLights.Light[] lights = entry.getValue().toArray(PointLights.Light[]::new);
            PointLights.sortBrightestFirst(lights);
            long section = entry.getLongKey();
            bySection.put(section, lights);
            minX = Math.min(minX, SectionPos.x(section));
            minY = Math.min(minY, SectionPos.y(section));
            minZ = Math.min(minZ, SectionPos.z(section));
            maxX = Math.max(maxX, SectionPos.x(section));
            maxY = Math.max(maxY, SectionPos.y(section));
            maxZ = Math.max(maxZ, SectionPos.z(section));
        }
        return new Lit(level, bySection, all.size(), minX, minY, minZ, maxX, maxY, maxZ);
    }

    // Only the lit level itself, vanilla chunk regions and Sodium level slices get construct light.
    private static boolean covers(Lit now, BlockAndTintGetter getter) {
        // The level is matched by identity, not equality.
        if (getter == now.level() || getter instanceof RenderChunkRegion) return true;
        return SODIUM_SLICE != null && SODIUM_SLICE.isInstance(getter);
    }

    /**
     * Shifting by 4 turns block coordinates into section coordinates; e.g. x = -1 gives -1 and x =
     * 17 gives 1. Returns 0 when nothing is lit, the section is outside the bounds, or the section
     * has no lights.
     */
    public static double levelAt(BlockPos pos) {
        Lit now = lit;
        if (now.count() == 0) return 0.0;

        int sx = pos.getX() >> 4;
        int sy = pos.getY() >> 4;
        int sz = pos.getZ() >> 4;
        if (now.outside(sx, sy, sz)) return 0.0;

        PointLights.Light[] near = now.bySection().get(SectionPos.asLong(sx, sy, sz));
        return near == null ? 0.0 : PointLights.brightestAt(near, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Raises the block light part of a packed light value where construct lights are brighter.
     */
    public static int brighten(BlockAndTintGetter getter, BlockPos pos, int packed) {
        Lit now = lit;
        if (now.count() == 0 || !covers(now, getter)) return packed;

        double level = levelAt(pos);
        if (level <= 0.0) return packed;

        // The low 16 bits hold the block part of the packed light value, which is the light level
        // times 16, capped here at 240. Example: block part 96 with construct level 9.6 gives
        // round(153.6) = 154, which is higher, so the block part becomes 154 and the upper bits
        // are kept.
        int block = packed & 0xFFFF;
        int glow = Math.min(240, (int) Math.round(level * 16.0));
        return glow > block ? (packed & ~0xFFFF) | glow : packed;
    }

    /**
     * Raises a block light level where construct lights are brighter.
     */
    public static int brighten(Level level, BlockPos pos, int blockLight) {
        Lit now = lit;
        // Applies only to the exact level the snapshot was built for, and keeps the larger of the
        // two values, rounding the construct level to the nearest whole number.
        if (now.count() == 0 || level != now.level()) return blockLight;
        return Math.max(blockLight, (int) Math.round(levelAt(pos)));
    }

    /**
     * Ids with no lights give an empty list, since SHOWN never stores empty lists.
     */
    public static List<PointLights.Light> shown(UUID construct) {
        return SHOWN.getOrDefault(construct, List.of());
    }

    /**
     * The number of lights after the MOST_IN_ALL cap.
     */
    public static int shownCount() {
        return lit.count();
    }

    public static int remeshes() {
        return remeshes;
    }
}
