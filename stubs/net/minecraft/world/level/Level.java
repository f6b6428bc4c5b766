// Stand-in for Minecraft's Level: block states in chunk sections (unset = air), block entities per chunk, entities in a list, time, ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final int TICKS_PER_DAY = 24000;
    public static final int MAX_BRIGHTNESS = 15;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    public boolean captureBlockSnapshots;
    public ArrayList<net.neoforged.neoforge.common.util.BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final java.util.Set<TickKey> scheduledKeys = new java.util.HashSet<>();
    private long tickOrder;
    private long gameTime;
    private long dayTime;
    private int skyDarken;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    @Nullable
    private DamageSources damageSources;
    private final ChunkSource plainChunkSource = new ChunkSource() {
        @Override
        public Level getLevel() { return Level.this; }
    };

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
        this.dimensionType = DimensionType.forDimension(dimension);
        updateSkyBrightness();
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Nullable
    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public ChunkSource getChunkSource() { return plainChunkSource; }

    public abstract RecipeManager getRecipeManager();

    public TickRateManager tickRateManager() { return tickRateManager; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return registryAccess.lookupOrThrow(key);
    }

    public GameRules getGameRules() { return gameRules; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    // ---- height and chunks

    @Override
    public int getHeight() { return dimensionType.height(); }

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos); }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        // Creates an empty chunk in memory the first time it is asked for, where Minecraft loads
        // or generates it through the chunk source.
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    @Nullable
    private LevelChunk chunkIfPresent(BlockPos pos) {
        return chunks.get(ChunkPos.asLong(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())));
    }

    @Override
    public boolean hasChunk(int x, int z) {
        // Reports a chunk as present for any coordinates inside the world limit, whether or not it
        // was ever created, while in Minecraft this tells whether the chunk is actually loaded.
        return x >= -MAX_LEVEL_SIZE / 16 && z >= -MAX_LEVEL_SIZE / 16 && x < MAX_LEVEL_SIZE / 16 && z < MAX_LEVEL_SIZE / 16;
    }

    public boolean isLoaded(BlockPos pos) { return isInWorldBoundsHorizontal(pos) && hasChunkAt(pos); }

    public Iterable<LevelChunk> loadedChunks() { return chunks.values(); }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Above or below the build height this gives plain air, where Minecraft gives void air. A
        // chunk never created also reads as air and is not created by the read.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunkIfPresent(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || !isInWorldBoundsHorizontal(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        net.neoforged.neoforge.common.util.BlockSnapshot snapshot = null;
        if (captureBlockSnapshots && !isClientSide) {
            snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(dimension, this, pos, flags);
            capturedBlockSnapshots.add(snapshot);
        }
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            if (snapshot != null) capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        // Notifies right away even while snapshots are being captured, whereas NeoForge skips
        // markAndNotifyBlock when a snapshot was taken and leaves it to the code that processes
        // the captured snapshots.
        markAndNotifyBlock(pos, chunk, old, state, flags, recursionLeft);
        return true;
    }

    public void markAndNotifyBlock(BlockPos pos, @Nullable LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLeft) {
        BlockState now = getBlockState(pos);
        if (now != newState) return;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, oldState, newState, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            blockUpdated(pos, oldState.getBlock());
            if (!isClientSide && newState.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, newState.getBlock());
        }
        // Only the new state's neighbour shape update runs here, whereas Minecraft also runs the
        // indirect neighbour shape updates of the old and new state, then setBlocksDirty and the
        // block-state-change callbacks.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            newState.updateNeighbourShapes(this, pos, f, recursionLeft - 1);
        }
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean changed = setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
        if (changed) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(entity, state));
        return changed;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Walks Direction.values() (down, up, north, south, west, east) and updates each neighbour
        // at once, recursively. Minecraft queues the updates through its neighbour updater in the
        // order west, east, down, up, north, south.
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        for (Direction d : Direction.values()) if (d != skip) neighborChanged(pos.relative(d), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        if (isClientSide) return;
        state.handleNeighborChanged(this, pos, block, fromPos, movedByPiston);
    }

    /** Tells comparators beside the block (directly, or behind one solid block) that its output signal may have changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(d);
            if (!isLoaded(next)) continue;
            BlockState state = getBlockState(next);
            if (state.getBlock() instanceof net.minecraft.world.level.block.ComparatorBlock) {
                neighborChanged(state, next, block, pos, false);
            } else if (state.isRedstoneConductor(this, next)) {
                BlockPos behind = next.relative(d);
                BlockState far = getBlockState(behind);
                if (far.getBlock() instanceof net.minecraft.world.level.block.ComparatorBlock) neighborChanged(far, behind, block, pos, false);
            }
        }
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    // ---- block entities

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = chunkIfPresent(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkIfPresent(pos);
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunkIfPresent(pos);
        if (chunk != null) chunk.setUnsaved(true);
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockState state = getBlockState(pos);
        return capability.getCapability(this, pos, state, state.hasBlockEntity() ? getBlockEntity(pos) : null, context);
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
            @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state == null ? getBlockState(pos) : state, blockEntity, context);
    }

    /**
     * Empty here and in the chunk overload below, whereas NeoForge's server level tells capability
     * caches watching the position or chunk to look the capability up again.
     */
    public void invalidateCapabilities(BlockPos pos) {
    }

    public void invalidateCapabilities(ChunkPos pos) {
    }

    public net.neoforged.neoforge.client.model.data.ModelData getModelData(BlockPos pos) {
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }

    // ---- entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) left(entity);
    }

    private void left(Entity entity) {
        entity.onRemovedFromLevel();
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public List<Entity> getAllEntitiesList() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (e == except || e.isRemoved()) continue;
            // Parts of multipart entities such as the ender dragon are not added, though
            // Minecraft's getEntities also returns them.
            if (e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /**
     * Checks only the world border, whereas Minecraft's Level allows everything here and its
     * server level adds spawn protection to the border check.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }

    // ---- time and ticking

    @Override
    public long getGameTime() { return gameTime; }

    @Override
    public long getDayTime() { return dayTime; }

    public void setGameTime(long time) { this.gameTime = time; }

    public void setDayTime(long time) {
        this.dayTime = time;
        updateSkyBrightness();
    }

    public void tickTime() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        updateSkyBrightness();
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        if (scheduledKeys.add(new TickKey(at, block))) scheduledTicks.add(new ScheduledTick(at, block, null, gameTime + Math.max(delay, 0), tickOrder++));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        BlockPos at = pos.immutable();
        if (scheduledKeys.add(new TickKey(at, fluid))) scheduledTicks.add(new ScheduledTick(at, null, fluid, gameTime + Math.max(delay, 0), tickOrder++));
    }

    public boolean hasScheduledTick(BlockPos pos, Block block) { return scheduledKeys.contains(new TickKey(pos, block)); }

    private record TickKey(BlockPos pos, Object type) {
    }

    /** Runs due scheduled block ticks, block entity tickers, then entity ticks; the server calls this once a tick. */
    protected void tickContents() {
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().due <= gameTime) {
            ScheduledTick t = scheduledTicks.poll();
            scheduledKeys.remove(new TickKey(t.pos, t.block != null ? t.block : t.fluid));
            due.add(t);
        }
        // Block and fluid ticks run mixed in due time and scheduling order, with no cap per tick,
        // whereas Minecraft runs all due block ticks before any fluid tick.
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (t.block != null && state.is(t.block) && this instanceof net.minecraft.server.level.ServerLevel server) {
                state.tick(server, t.pos, random);
            }
            if (t.fluid != null && getFluidState(t.pos).getType() == t.fluid && !isClientSide) getFluidState(t.pos).tick(this, t.pos);
        }
        // Block entities tick before entities here, whereas Minecraft's server level ticks
        // entities first and block entities after them.
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (be.isRemoved() || be.getLevel() != this) continue;
                tickBlockEntity(be);
            }
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.isPassenger()) continue;
            tickEntity(e, false);
        }
        List<Entity> gone = new ArrayList<>();
        Iterator<Entity> it = entities.iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (e.isRemoved()) {
                it.remove();
                gone.add(e);
            }
        }
        for (Entity e : gone) left(e);
    }

    /** An entity's tick (or ride tick for a passenger), wrapped in EntityTickEvent, then its passengers' ride ticks. */
    private void tickEntity(Entity e, boolean riding) {
        // Unlike Minecraft's server level, nothing here saves the old position and rotation or
        // raises tickCount before the tick.
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
            if (riding) e.rideTick();
            else e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity passenger : e.getPassengers()) {
            // A passenger whose vehicle no longer matches is just skipped, whereas Minecraft makes
            // it stop riding.
            if (!passenger.isRemoved() && passenger.getVehicle() == e) tickEntity(passenger, true);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = getBlockState(be.getBlockPos());
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock)) return;
        BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    protected void randomTickChunks(int perSection) {
        if (perSection <= 0 || !(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                if (section.hasOnlyAir()) continue;
                int baseY = SectionPos.sectionToBlockCoord(getSectionYFromSectionIndex(i));
                for (int n = 0; n < perSection; n++) {
                    int x = random.nextInt(16), y = random.nextInt(16), z = random.nextInt(16);
                    BlockState state = section.getBlockState(x, y, z);
                    // Only block states get random ticks here, whereas Minecraft also random-ticks
                    // the fluid state of the picked block.
                    if (state.isRandomlyTicking()) {
                        BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z);
                        state.randomTick(server, pos, random);
                    }
                }
            }
        }
    }

    private record ScheduledTick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long due, long order) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) { return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order); }
    }

    // ---- light, sky and weather

    private void updateSkyBrightness() {
        double d = 1.0 - (Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2)) * 2.0 + 0.5);
        d = Math.max(0.0, Math.min(1.0, d));
        this.skyDarken = (int) (d * 11.0);
    }

    public float getTimeOfDay(float partialTick) {
        // A fixed time is returned as a plain fraction of the day, while Minecraft runs it through
        // the same shift and smoothing as other times: a fixed time of 6000 gives 0.25 here but 0
        // in Minecraft.
        if (dimensionType.fixedTime().isPresent()) return dimensionType.fixedTime().getAsLong() / 24000.0F;
        // Adds partialTick to the day time, whereas Minecraft's Level ignores it and uses the day
        // time alone.
        double frac = ((double) (dayTime % 24000L) + partialTick) / 24000.0 - 0.25;
        frac -= Math.floor(frac);
        double smooth = 0.5 - Math.cos(frac * Math.PI) / 2.0;
        return (float) ((frac * 2.0 + smooth) / 3.0);
    }

    public float getSunAngle(float partialTick) { return getTimeOfDay(partialTick) * ((float) Math.PI * 2F); }

    public int getMoonPhase() { return (int) (dayTime / 24000L % 8L + 8L) % 8; }

    @Override
    public int getSkyDarken() { return skyDarken; }

    public float getSkyDarken(float partialTick) {
        float f = getTimeOfDay(partialTick);
        float g = 1.0F - ((float) Math.cos(f * (Math.PI * 2)) * 2.0F + 0.2F);
        g = Math.max(0.0F, Math.min(1.0F, g));
        g = 1.0F - g;
        return g * 0.8F + 0.2F;
    }

    public boolean isDay() { return !dimensionType.hasFixedTime() && skyDarken < 4; }

    public boolean isNight() { return !dimensionType.hasFixedTime() && !isDay(); }

    /**
     * Weather is never on here: rain, thunder and their levels are always false or 0, where
     * Minecraft reads them from the level's weather state.
     */
    public boolean isRaining() { return false; }

    public boolean isThundering() { return false; }

    public boolean isRainingAt(BlockPos pos) { return false; }

    public float getRainLevel(float partialTick) { return 0.0F; }

    public float getThunderLevel(float partialTick) { return 0.0F; }

    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!dimensionType.hasSkyLight()) return 0;
            // Sky light is all or nothing here: 15 at or above the top light-blocking block of the
            // column and 0 below it. Minecraft's light engine spreads it sideways and dims it
            // through partly blocking blocks.
            return pos.getY() >= skyLightTop(pos.getX(), pos.getZ()) ? 15 : 0;
        }
        return blockLight(pos);
    }

    private int skyLightTop(int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            p.set(x, y, z);
            BlockState s = getBlockState(p);
            if (!s.isAir() && s.getLightBlock(this, p) > 0) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Block light: the brightest emitter within reach, less one per block of distance (no occlusion). */
    private int blockLight(BlockPos pos) {
        int best = getBlockState(pos).getLightEmission();
        if (best >= 15) return best;
        int reach = 14;
        int minSx = SectionPos.blockToSectionCoord(pos.getX() - reach), maxSx = SectionPos.blockToSectionCoord(pos.getX() + reach);
        int minSz = SectionPos.blockToSectionCoord(pos.getZ() - reach), maxSz = SectionPos.blockToSectionCoord(pos.getZ() + reach);
        int minY = Math.max(getMinBuildHeight(), pos.getY() - reach), maxY = Math.min(getMaxBuildHeight() - 1, pos.getY() + reach);
        for (int cx = minSx; cx <= maxSx; cx++) {
            for (int cz = minSz; cz <= maxSz; cz++) {
                LevelChunk chunk = chunks.get(ChunkPos.asLong(cx, cz));
                if (chunk == null) continue;
                for (int sy = SectionPos.blockToSectionCoord(minY); sy <= SectionPos.blockToSectionCoord(maxY); sy++) {
                    LevelChunkSection section = chunk.getSection(getSectionIndexFromSectionY(sy));
                    if (section.hasOnlyAir()) continue;
                    for (int lx = 0; lx < 16; lx++) {
                        int x = (cx << 4) + lx;
                        int dx = Math.abs(x - pos.getX());
                        if (dx > reach) continue;
                        for (int lz = 0; lz < 16; lz++) {
                            int z = (cz << 4) + lz;
                            int dz = Math.abs(z - pos.getZ());
                            if (dx + dz > reach) continue;
                            for (int ly = 0; ly < 16; ly++) {
                                int y = (sy << 4) + ly;
                                int dist = dx + dz + Math.abs(y - pos.getY());
                                if (dist > reach || dist == 0) continue;
                                int e = section.getBlockState(lx, ly, lz).getLightEmission() - dist;
                                if (e > best) best = e;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(best, 0);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            p.set(x, y, z);
            if (type.isOpaque().test(getBlockState(p))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Biomes kept per 4x4x4 cell, as the chunk sections keep them; a cell never set is plains. */
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> set = biomes.get(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2));
        if (set != null) return set;
        return registryAccess.registryOrThrow(Registries.BIOME).getHolder(net.minecraft.world.level.biome.Biomes.PLAINS)
                .<Holder<Biome>>map(plains -> plains).orElse(Biome.PLAIN);
    }

    /** Sets the biome of the 4x4x4 cell holding the position, as /fillbiome writes it into the chunk section. */
    public void setBiome(BlockPos pos, Holder<Biome> biome) {
        biomes.put(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), biome);
    }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public float getSharedSpawnAngle() { return sharedSpawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
        this.sharedSpawnAngle = angle;
    }

    // ---- sounds, particles, events (nothing is heard or drawn)

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source) {
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void globalLevelEvent(int type, BlockPos pos, int data) {
    }

    /**
     * Does nothing, so no listener ever receives a game event, whereas Minecraft's server level
     * sends them to listeners in range, such as sculk sensors.
     */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Every interaction except NONE destroys blocks here, TRIGGER included, and no game rule
        // is read. Minecraft maps TRIGGER to TRIGGER_BLOCK and MOB to KEEP when mobGriefing is
        // off, and chooses between DESTROY and DESTROY_WITH_DECAY by game rules.
        Explosion.BlockInteraction blocks = interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY;
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocks);
        if (isClientSide || net.neoforged.neoforge.event.EventHooks.onExplosionStart(this, explosion)) return explosion;
        // The blast, plainly: every breakable block within the radius goes, after the detonate event has had its say.
        if (blocks != Explosion.BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            BlockPos middle = BlockPos.containing(x, y, z);
            for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-r, -r, -r), middle.offset(r, r, r))) {
                BlockState state = getBlockState(pos);
                if (!state.isAir() && state.getDestroySpeed(this, pos) >= 0 && pos.getCenter().distanceTo(explosion.center()) <= radius)
                    explosion.getToBlow().add(pos.immutable());
            }
        }
        List<Entity> hit = getEntities(source, new AABB(x - 2 * radius, y - 2 * radius, z - 2 * radius, x + 2 * radius, y + 2 * radius, z + 2 * radius), e -> true);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, hit));
        // The listed blocks simply become air without drops, and the entities found are neither
        // damaged nor pushed, whereas Minecraft's explosion does both.
        for (BlockPos pos : explosion.getToBlow()) setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        return explosion;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
