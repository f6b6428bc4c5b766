package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.central.CentralBatteryPartBlock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

/** Makes a Central Battery part show the particles of the block it stands for
 *  ({@link CentralBatteryPartBlock#original}) when struck, and no destroy particles of
 *  its own. */
final class CentralBatteryPartParticles implements IClientBlockExtensions {

    @Override
    public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine manager) {
        // Returning true suppresses the default destroy particles.
        return true;
    }

    @Override
    public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine manager) {
        // Returning true here means no hit particles at all, not even the default ones.
        if (!(target instanceof BlockHitResult hit) || !(level instanceof ClientLevel client)) return true;
        BlockPos pos = hit.getBlockPos();
        BlockState original = CentralBatteryPartBlock.original(level, pos);

        // No particles for air or for a block that spawns no terrain particles.
        if (original.isAir() || !original.shouldSpawnTerrainParticles()) return true;
        RandomSource random = level.getRandom();
        Direction side = hit.getDirection();
        // A random point inside the block, then pushed just outside the struck face
        double x = pos.getX() + .1 + random.nextDouble() * .8;
        double y = pos.getY() + .1 + random.nextDouble() * .8;
        double z = pos.getZ() + .1 + random.nextDouble() * .8;
        // The struck face's axis is replaced by a point 0.1 outside that face. A hit on the top of
        // y = 64 gives y = 65.1.
        switch (side) {
            case DOWN -> y = pos.getY() - .1;
            case UP -> y = pos.getY() + 1.1;
            case NORTH -> z = pos.getZ() - .1;
            case SOUTH -> z = pos.getZ() + 1.1;
            case WEST -> x = pos.getX() - .1;
            case EAST -> x = pos.getX() + 1.1;
            default -> {}
        }
        // Both the particle and its sprite take the original block's state, so it looks like that
        // block, not the part.
        manager.add(new TerrainParticle(client, x, y, z, 0, 0, 0, original, pos)
            .updateSprite(original, pos).setPower(.2f).scale(.6f));
        return true;
    }
}
