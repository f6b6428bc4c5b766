/*
 * Checks that a boxing glove, built under a battery and powered by a redstone block beside it,
 * strikes a zombie standing in front of its fist. The zombie and its stone perch are added by
 * hand, so the finally block removes both before clearing the build.
 */
package io.github.priteto.createlanterns.weapon.glove;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.weapon.Weapons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class BoxingGloveTest {

    @Test
    void theGlovePunchesWhatStandsInFrontOfIt() {
        ServerPlayer player = Weapons.builder("Jab", 6800);
        ServerLevel level = player.serverLevel();
        BlockPos redstone = new BlockPos(6801, 61, 3);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        try {
            Weapons.build(6800, "glove_mount", "glove_cog", "boxing_glove");
            // Cell 0, at y 60, is the open room the fist punches into; the zombie stands on a block below it.
            level.setBlock(new BlockPos(6800, 58, 3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
            // Centred on the column at x 6800, z 3, standing on the stone at y 58.
            zombie.moveTo(6800.5, 59, 3.5, 0, 0);
            level.addFreshEntity(zombie);
            Game.type("hold minecraft:redstone_block");
            Game.type("useon 6801 61 3");
            // Thirty ticks leave room for the glove to charge and punch; any lost health passes.
            Game.type("tick 30");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        } finally {
            zombie.discard();
            level.removeBlock(new BlockPos(6800, 58, 3), false);
            Weapons.clear(6800, redstone);
        }
    }
}
