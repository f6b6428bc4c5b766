package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.display.DisplayCaseBlockEntity;
import io.github.priteto.createlanterns.ring.RingBond;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.ShownRings;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks whether a player still keeps the ring of a band: worn, carried, in their ender chest, in
 * transit, or stored near their spawn within the configured reach.
 *
 * <p>A ring seen this way stays counted for the configured ring-lost grace after it was last seen.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class KeptRings {

    /** How often, in ticks, carried and stored rings are looked over. */
    static final int LOOK_EVERY = 200; //10s

    /** How long, in ticks, a sweep of the spawn area stays fresh. */
    static final long SEARCH_EVERY = 1_200L; //60s

    /** How many containers deep rings are looked for. */
    private static final int DEEPEST = 2;

    private static final Map<Spawn, Search> SEARCHES = new HashMap<>();

    private KeptRings() {}

    /** A ring found stored in a block or frame, with its owner and where it lies. */
    private record Stored(String band, UUID owner, GlobalPos at) {}

    /** One sweep of the spawn area and the game time it was made. */
    private record Search(long at, List<Stored> rings) {

        boolean fresh(long now) {
            // A sweep made at a later game time than now counts as stale, so a clock that moved
            // back forces a new sweep. Example: made at 1000, it stays fresh through 2199 and is
            // stale from 2200.
            return now >= at && now - at < SEARCH_EVERY;
        }
    }

    /**
     * Whether the player keeps the ring of this band, saw it less than the grace period ago, or has
     * it stored near their spawn; a ring found stored is recorded in the ledger.
     */
    public static boolean has(ServerPlayer player, Spectrum band) {
        if (keeps(player, band)) return true;
        Ledger ledger = Calling.ledger(player);
        long now = player.level().getGameTime();
        long kept = ledger.keptAt(band.name());
        // The sentinel is tested first because now minus Long.MIN_VALUE would overflow. A record
        // later than now is ignored rather than counted.
        if (kept != Long.MIN_VALUE && now - kept >= 0 && now - kept < GLConfig.SERVER.calling().ringLostTicks()) return true;
        GlobalPos stored = foundNearSpawn(player, band.name(), now);
        if (stored == null) return false;
        // Recording the spot lets keeps() answer from the ledger without another sweep.
        ledger.kept(band.name(), now);
        ledger.storedAt(band.name(), stored);
        return true;
    }

    /**
     * Whether the ring is carried, or recorded in the ledger as stored near the spawn while keeping
     * near the spawn is enabled.
     */
    public static boolean keeps(ServerPlayer player, Spectrum band) {
        if (carried(player).contains(band.name())) return true;
        // A recorded spot only counts while keeping near the spawn is enabled.
        return GLConfig.SERVER.calling().keptNearSpawn() > 0 && Calling.ledger(player).storedAt(band.name()) != null;
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Each player is looked over once every LOOK_EVERY ticks of their own tick count, so
        // players do not all land on the same game tick.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || (player.tickCount % LOOK_EVERY) != 7
                || player instanceof FakePlayer || player.isSpectator() || !player.isAlive()) return;
        look(player, Calling.ledger(player), player.level().getGameTime());
    }

    /**
     * Marks carried rings as seen now and clears their stored places. Stored rings still near the
     * spawn, or lying in an unloaded spot, are marked as seen; the rest are forgotten.
     */
    public static void look(ServerPlayer player, Ledger ledger, long now) {
        for (String band : carried(player)) {
            ledger.kept(band, now);
            // A carried ring is no longer stored anywhere, so its old spot is dropped.
            ledger.storedAt(band, null);
        }
        Spawn spawn = spawn(player);
        for (String band : ledger.storedBands()) {
            GlobalPos at = ledger.storedAt(band);
            // A spot in an unloaded chunk cannot be checked, so it keeps counting as long as it is
            // still within reach.
            if (at != null && stillThere(player, spawn, at, band)) ledger.kept(band, now);
            else ledger.storedAt(band, null);
        }
    }

    /** Drops all cached sweeps. */
    public static void forgetSearches() {
        SEARCHES.clear();
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so it is cleared here or a later server in the same process would
        // reuse its sweeps.
        SEARCHES.clear();
    }

    /**
     * Bands of every ring the player wears, has in their inventory, on the cursor, in their ender
     * chest, or in transit. Rings in the inventory count unless bonded to someone else; rings in
     * transit count only when the player is their bearer.
     */
    static Set<String> carried(ServerPlayer player) {
        Set<String> bands = new HashSet<>();
        RingState state = RingService.worn(player);
        if (state != null && state.isWorn()) {
            bands.add(RingItem.spectrum(state.ring()).name());
            if (!state.other().isEmpty()) bands.add(RingItem.spectrum(state.other()).name());
        }
        Consumer<ItemStack> theirs = ring -> {
            RingBond bond = RingItem.bond(ring);
            // Unbonded rings count for whoever holds them, and bonded ones only for their bearer.
            if (bond == null || bond.isBearer(player)) bands.add(RingItem.spectrum(ring).name());
        };
        Inventory inventory = player.getInventory();
        for (ItemStack stack : inventory.items) eachRing(stack, 0, theirs);
        for (ItemStack stack : inventory.offhand) eachRing(stack, 0, theirs);
        eachRing(player.containerMenu.getCarried(), 0, theirs);
        for (ItemStack stack : player.getEnderChestInventory().getItems()) eachRing(stack, 0, theirs);
        for (RingsInTransit.Loose loose : RingsInTransit.get(player.server).all()) {
            RingBond bond = RingItem.bond(loose.ring());
            // Unlike inventory rings, an unbonded ring in transit counts for nobody.
            if (bond != null && bond.isBearer(player)) bands.add(RingItem.spectrum(loose.ring()).name());
        }
        return bands;
    }

    /** The area around the player's respawn point, or the world spawn, where stored rings count. */
    record Spawn(ResourceKey<Level> dimension, BlockPos pos, int reach) {

        boolean near(GlobalPos at) {
            return at.dimension().equals(dimension) && near(at.pos());
        }

        /** Only the horizontal distance counts. */
        boolean near(BlockPos at) {
            // A reach of zero or less turns keeping near the spawn off.
            if (reach <= 0) return false;
            long dx = at.getX() - pos.getX();
            long dz = at.getZ() - pos.getZ();
            // Long arithmetic keeps the squares from overflowing. Example: reach 48 allows 2304,
            // so dx 30 and dz 40 (2500) is not near.
            return dx * dx + dz * dz <= (long) reach * reach;
        }
    }

    static Spawn spawn(ServerPlayer player) {
        int reach = GLConfig.SERVER.calling().keptNearSpawn();
        BlockPos own = player.getRespawnPosition();
        if (own != null) return new Spawn(player.getRespawnDimension(), own, reach);
        ServerLevel overworld = player.server.overworld();
        return new Spawn(overworld.dimension(), overworld.getSharedSpawnPos(), reach);
    }

    private static boolean stillThere(ServerPlayer player, Spawn spawn, GlobalPos at, String band) {
        ServerLevel level = player.server.getLevel(at.dimension());
        return level != null && spawn.near(at)
                && (!level.isLoaded(at.pos()) || storedAt(level, at.pos(), player).contains(band));
    }

    /** Where a ring of this band owned by the player is stored near their spawn, if anywhere. */
    @Nullable
    private static GlobalPos foundNearSpawn(ServerPlayer player, String band, long now) {
        Spawn spawn = spawn(player);
        // With no reach, no sweep is made.
        if (spawn.reach() <= 0) return null;
        for (Stored stored : search(player.server, spawn, now).rings()) {
            // The sweep can be up to SEARCH_EVERY ticks old, so the spot is checked again before
            // it is trusted.
            if (stored.band().equals(band) && stored.owner().equals(player.getUUID())
                    && stillThere(player, spawn, stored.at(), band)) return stored.at();
        }
        return null;
    }

    /** The last sweep of this spawn while fresh, else a new one; stale sweeps are dropped. */
    private static Search search(MinecraftServer server, Spawn spawn, long now) {
        // Sweeps are keyed by dimension, position and reach, so a changed reach or respawn point
        // starts a new sweep. Stale entries are only pruned when a new sweep is needed.
        Search last = SEARCHES.get(spawn);
        if (last != null && last.fresh(now)) return last;
        SEARCHES.values().removeIf(old -> !old.fresh(now));
        Search found = new Search(now, scan(server, spawn));
        SEARCHES.put(spawn, found);
        return found;
    }

    /**
     * Sweeps the block entities in already loaded chunks and the item frames within reach of the
     * spawn. No chunk is loaded for it.
     */
    private static List<Stored> scan(MinecraftServer server, Spawn spawn) {
        List<Stored> found = new ArrayList<>();
        ServerLevel level = server.getLevel(spawn.dimension());
        if (level == null) return found;
        // Identity, not equality, decides whether a handler was already read. A handler reached
        // from several block entities is then counted once per sweep.
        Set<Object> read = Collections.newSetFromMap(new IdentityHashMap<>());
        // The shift turns block coordinates into chunk coordinates and rounds down for negatives,
        // so -1 >> 4 is chunk -1. Example: x 100 with reach 48 spans chunks 3 (52 >> 4) to 9 (148
        // >> 4).
        int fromX = (spawn.pos().getX() - spawn.reach()) >> 4, toX = (spawn.pos().getX() + spawn.reach()) >> 4;
        int fromZ = (spawn.pos().getZ() - spawn.reach()) >> 4, toZ = (spawn.pos().getZ() + spawn.reach()) >> 4;
        for (int x = fromX; x <= toX; x++) for (int z = fromZ; z <= toZ; z++) {
            // getChunkNow returns null for a chunk that is not loaded, and this never loads it.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
            if (chunk == null) continue;
            for (BlockEntity entity : chunk.getBlockEntities().values()) {
                if (spawn.near(entity.getBlockPos())) blockStores(level, entity, read, found);
            }
        }
        // The box spans the whole level height, so only horizontal distance limits it. The filter
        // below trims its square corners to the circle.
        AABB around = new AABB(spawn.pos()).inflate(spawn.reach(), level.getHeight(), spawn.reach());
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class, around,
                itemFrame -> spawn.near(itemFrame.getPos()))) {
            stores(frame.getItem(), GlobalPos.of(level.dimension(), frame.getPos()), found);
        }
        return found;
    }

    /** Bands of the player's rings stored at one block: its block entity and any item frame there. */
    static Set<String> storedAt(ServerLevel level, BlockPos pos, ServerPlayer player) {
        List<Stored> found = new ArrayList<>();
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null) blockStores(level, entity, Collections.newSetFromMap(new IdentityHashMap<>()), found);
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class, new AABB(pos),
                itemFrame -> itemFrame.getPos().equals(pos))) {
            stores(frame.getItem(), GlobalPos.of(level.dimension(), pos), found);
        }
        Set<String> bands = new HashSet<>();
        for (Stored stored : found) {
            if (stored.owner().equals(player.getUUID())) bands.add(stored.band());
        }
        return bands;
    }

    private static void blockStores(ServerLevel level, BlockEntity entity, Set<Object> read, List<Stored> into) {
        GlobalPos at = GlobalPos.of(level.dimension(), entity.getBlockPos());
        // A display case is read only through its ring. Rings on show are skipped, and the case
        // keeper stands in as owner when the ring has no bond.
        if (entity instanceof DisplayCaseBlockEntity display) {
            ItemStack ring = display.ring();
            if (!(ring.getItem() instanceof RingItem) || ShownRings.shown(ring)) return;
            RingBond bond = RingItem.bond(ring);
            UUID owner = bond != null ? bond.owner() : display.keeper();
            if (owner != null) into.add(new Stored(RingItem.spectrum(ring).name(), owner, at));
            return;
        }
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK,
                entity.getBlockPos(), entity.getBlockState(), entity, null);
        if (handler != null) {
            if (!read.add(handler)) return; //the same handler is read only once
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                stores(handler.getStackInSlot(slot), at, into);
            }
        } else if (entity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                stores(container.getItem(slot), at, into);
            }
        }
    }

    private static void stores(ItemStack stack, GlobalPos at, List<Stored> into) {
        eachRing(stack, 0, ring -> {
            RingBond bond = RingItem.bond(ring);
            // Rings without a bond have no owner and are not recorded.
            if (bond != null) into.add(new Stored(RingItem.spectrum(ring).name(), bond.owner(), at));
        });
    }

    /** Every ring in a stack that is not on show, looking into containers and bundles down to {@link #DEEPEST} levels. */
    private static void eachRing(ItemStack stack, int depth, Consumer<ItemStack> ring) {
        if (stack.isEmpty()) return;
        // A ring is never opened as a container, and a ring on show is skipped.
        if (stack.getItem() instanceof RingItem) {
            if (!ShownRings.shown(stack)) ring.accept(stack);
            return;
        }
        // The top stack is depth 0. A ring lying at depth 2, such as in a bundle inside a box,
        // still counts, but nothing at depth 2 is opened.
        if (depth >= DEEPEST) return;
        IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
        if (handler != null) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                eachRing(handler.getStackInSlot(slot), depth + 1, ring);
            }
            // When a handler exists, the container and bundle components are not read as well, so
            // a ring is not reported twice.
            return;
        }
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents != null) contents.nonEmptyItems().forEach(inner -> eachRing(inner, depth + 1, ring));
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) bundle.items().forEach(inner -> eachRing(inner, depth + 1, ring));
    }
}
