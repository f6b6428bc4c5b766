/*
 * Checks that a block thrown by a laser melt does not settle where spawn protection forbids
 * building. The spawn protection radius is widened to 16 for the test and restored, along with the
 * floor and the space above it, in the finally block.
 */
package io.github.priteto.createlanterns.weapon.laser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LaserMeltTest {

    @Test
    void aFlungBlockDoesNotLandWhereTheMelterMayNotBuild() {
        MinecraftServer server = Game.server();
        ServerLevel level = server.overworld();
        // Nine blocks off spawn on both x and z, inside the radius of 16 set below.
        BlockPos floor = level.getSharedSpawnPos().offset(9, 16, 9);
        int radius = server.getSpawnProtectionRadius();
        try {
            server.setSpawnProtectionRadius(16);
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
            // Flung as a melt flings it: tagged, and leaving no item.
            FallingBlockEntity flung = FallingBlockEntity.fall(level, floor.above(3), Blocks.GRAVEL.defaultBlockState());
            flung.addTag(LaserMelt.THROWN);
            flung.dropItem = false;
            Game.type("tick 40");
            assertTrue(flung.isRemoved());
            // Forty ticks let the gravel fall three blocks; it must be gone and the spot on the
            // floor left as air.
            assertTrue(level.getBlockState(floor.above()).isAir(), level.getBlockState(floor.above()).toString());
        } finally {
            server.setSpawnProtectionRadius(radius);
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
