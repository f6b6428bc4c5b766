/*
 * Builds weapons through the shared Weapons helper and checks how a head goes in: placed whole
 * with its cells stacked upward from y 61 and forming with mount and cog, or refused outright when
 * something is in its way. Each test works at its own x so the builds stay apart, and a finally
 * block clears up or hands the typing back to Dev.
 */
package io.github.priteto.createlanterns.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class WeaponAssemblyTest {

    @Test
    void aHeadIsPlacedWholeAndFormsAWeaponWithMountAndCog() {
        ServerPlayer player = Weapons.builder("Smith", 5600);
        ServerLevel level = player.serverLevel();
        try {
            Weapons.build(5600, "weapon_mount", "weapon_cog", "laser_rifle");
            // Cell index rises with height from y 61, so the block at 61 + cell must be a
            // LaserRifleBlock carrying that index.
            for (int cell = 0; cell < LaserRifleBlock.CELLS; cell++) {
                var state = level.getBlockState(new BlockPos(5600, 61 + cell, 3));
                assertTrue(state.getBlock() instanceof LaserRifleBlock, state.toString());
                assertEquals(cell, state.getValue(LaserRifleBlock.CELL));
            }
            // Forming is checked only after two ticks, on the block entity at y 62.
            Game.type("tick 2");
            assertTrue(((WeaponHeadBlockEntity) level.getBlockEntity(new BlockPos(5600, 62, 3))).formed());
        } finally {
            Weapons.clear(5600);
        }
    }

    @Test
    void aHeadWithNoRoomAheadIsNotPlaced() {
        ServerPlayer player = Weapons.builder("Smith", 5700);
        try {
            Game.type("hold minecraft:glowstone");
            Game.type("useon 5700 63 1");
            Game.type("sneak on");
            Game.type("hold createlanterns:laser_rifle");
            // The head is placed sneaking, as build does, and the refusal must leave the item in
            // hand and the spot empty.
            String out = Game.type("useon 5700 63 3");
            assertTrue(out.contains("useon: FAIL"), out);
            assertTrue(player.getMainHandItem().is(GLItems.LASER_RIFLE.get()));
            assertTrue(player.serverLevel().getBlockState(new BlockPos(5700, 63, 3)).isAir());
        } finally {
            Game.type("sneak off");
            Game.type("as Dev");
        }
    }
}
