// Stand-in for Minecraft's WorldGenRegion: the chunks a world-generation step may touch; blocks and the rest are read and written through its level (no world generation runs here).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public void addChunk(ChunkAccess chunk) { chunks.put(chunk.getPos().toLong(), chunk); }
    @Override
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    @Override
    public ChunkAccess getChunk(int x, int z) {
        ChunkAccess c = chunks.get(ChunkPos.asLong(x, z));
        if (c == null) throw new IllegalStateException("Requested chunk unavailable during world generation: " + x + ", " + z);
        return c;
    }
    @Override
    public ServerLevel getLevel() { return level; }

    // ---- the rest goes through the level
    @Override public long getSeed() { return level.getSeed(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override public ChunkSource getChunkSource() { return level.getChunkSource(); }
    @Override public long getGameTime() { return level.getGameTime(); }
    @Override public long getDayTime() { return level.getDayTime(); }
    /**
     * Scheduled ticks go to the level here, not into the chunk's own tick lists as in the game's
     * region.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { level.scheduleTick(pos, block, delay); }
    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) { level.scheduleTick(pos, fluid, delay); }
    @Override public void blockUpdated(BlockPos pos, Block block) { level.blockUpdated(pos, block); }
    @Override public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void levelEvent(Player player, int type, BlockPos pos, int data) {}
    @Override public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
    @Override public int getSkyDarken() { return level.getSkyDarken(); }
    @Override public boolean isClientSide() { return false; }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return level.getBiome(pos); }
    @Override public float getShade(Direction direction, boolean shade) { return level.getShade(direction, shade); }
    @Override public int getBrightness(LightLayer layer, BlockPos pos) { return level.getBrightness(layer, pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    /**
     * Block, fluid and block-entity reads go straight to the level, so any position can be read;
     * the game's region reads only through its own chunks and fails outside them.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    /**
     * Writes land in the level with the caller's flags and no bounds check, unlike the game's
     * region, which writes into its chunk and refuses positions the step may not touch.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return level.setBlock(pos, state, flags, recursionLeft); }
    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) { return level.removeBlock(pos, movedByPiston); }
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) { return level.destroyBlock(pos, drop, entity, recursionLeft); }
    /**
     * Entity and player lookups answer from the level here; the game's region answers them with an
     * empty list.
     */
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return level.getEntities(except, box, predicate); }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) { return level.getEntities(test, box, predicate); }
    @Override public List<? extends Player> players() { return level.players(); }
    @Override public WorldBorder getWorldBorder() { return level.getWorldBorder(); }
}
