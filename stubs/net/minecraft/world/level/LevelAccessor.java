// Stand-in for Minecraft's LevelAccessor: a level as blocks, entities, time, ticks, sounds and events.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends LevelReader, EntityGetter, LevelWriter {
    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    ChunkSource getChunkSource();

    long getGameTime();

    long getDayTime();

    default long dayTime() { return getDayTime(); }

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);

    void blockUpdated(BlockPos pos, Block block);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(player, pos, sound, source, 1.0F, 1.0F); }

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context);

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 pos) { gameEvent(event, pos, new GameEvent.Context(entity, null)); }

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) { gameEvent(event, Vec3.atCenterOf(pos), new GameEvent.Context(entity, null)); }

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) { gameEvent(event, Vec3.atCenterOf(pos), context); }

    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    @Override
    default boolean isUnobstructed(@Nullable Entity except, VoxelShape shape) { return EntityGetter.super.isUnobstructed(except, shape); }
}
