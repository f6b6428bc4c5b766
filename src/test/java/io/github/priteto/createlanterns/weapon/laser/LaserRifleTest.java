package io.github.priteto.createlanterns.weapon.laser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.weapon.Weapons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LaserRifleTest {

    @Test
    void itsBeamReachesStrikesAndMelts() {
        ServerPlayer player = Weapons.builder("Ray", 6400);
        ServerLevel level = player.serverLevel();
        BlockPos redstone = new BlockPos(6401, 62, 3);
        BlockPos block = new BlockPos(6400, 57, 3);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        try {
            Weapons.build(6400, "weapon_mount", "weapon_cog", "laser_rifle");
            Game.type("hold createlanterns:laser_cell 4");
            Game.type("useon 6400 65 3");
            Game.type("hold minecraft:glowstone");
            Game.type("useon 6400 57 3");
            zombie.moveTo(6400.5, 54, 3.5, 0, 0);
            level.addFreshEntity(zombie);
            Game.type("hold minecraft:redstone_block");
            Game.type("useon 6401 62 3");
            Game.type("tick 80");
            assertTrue(level.getBlockState(block).isAir(), level.getBlockState(block).toString());
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        } finally {
            zombie.discard();
            Weapons.clear(6400, redstone);
        }
    }
}
