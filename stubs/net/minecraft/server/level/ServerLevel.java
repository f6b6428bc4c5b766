// Stand-in for Minecraft's ServerLevel: a server-side level with its players, saved data, chunk tickets, block changes to send and a tick the server calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, 0L); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, server.registryAccess());
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        this.structureManager = new StructureManager(this);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public long getSeed() { return seed; }

    @Override
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    /** One game tick: time advances, random and scheduled block ticks, block entity tickers and entities run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Enough players asleep long enough (playersSleepingPercentage of those not spectating): the night passes and all wake.
        List<ServerPlayer> active = getPlayers(p -> !p.isSpectator());
        int needed = Math.max(1, (int) Math.ceil(active.size() * getGameRules().getInt(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE) / 100.0));
        if (active.stream().filter(ServerPlayer::isSleeping).count() >= needed && active.stream().filter(ServerPlayer::isSleepingLongEnough).count() >= needed) {
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) setDayTime(getDayTime() + 24000L - (getDayTime() + 24000L) % 24000L);
            for (ServerPlayer player : active) if (player.isSleeping()) player.stopSleepInBed(false, false);
        }
        tickTime();
        randomTickChunks(getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
        tickContents();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (predicate.test(p)) out.add(p);
        return out;
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> list = getPlayers(p -> p.isAlive());
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    /** Positions whose block (and block entity update) the chunk map is still to send its players, oldest first. */
    public final java.util.Set<net.minecraft.core.BlockPos> blocksToSend = new java.util.LinkedHashSet<>();

    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        blocksToSend.add(pos.immutable());
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) { return addFreshEntity(entity); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
        removeEntity(player);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (!e.isRemoved() && uuid.equals(e.getUUID())) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return getAllEntitiesList(); }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntitiesList()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) sent++;
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return player.level() == this && player.distanceToSqr(x, y, z) < (longDistance ? 512.0 * 512.0 : 32.0 * 32.0);
    }

    @Override
    public boolean mayInteract(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos) && !server.isUnderSpawnProtection(this, pos, player);
    }

    public boolean setChunkForced(int x, int z, boolean add) {
        long key = ChunkPos.asLong(x, z);
        boolean changed = add ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (changed) chunkSource.updateChunkForced(new ChunkPos(x, z), add);
        return changed;
    }

    public it.unimi.dsi.fastutil.longs.LongSet getForcedChunks() { return forcedChunks; }

    public void save(boolean flush) { dataStorage.save(); }
}
