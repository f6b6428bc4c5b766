/*
 * Drives one laser rifle through its cycle as a machine would: built under a battery, fed laser
 * cells through the mount's item handler, then switched on by a redstone block beside the head.
 * The head's status, stored charge and phase are read straight from its block entity at (6000, 62,
 * 3) after each step.
 */
package io.github.priteto.createlanterns.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

class WeaponCycleTest {

    @Test
    void turnedSignalledAndFedThroughItsMountTheWeaponChargesAndFires() {
        ServerPlayer player = Weapons.builder("Gunner", 6000);
        ServerLevel level = player.serverLevel();
        BlockPos redstone = new BlockPos(6001, 62, 3);
        try {
            Weapons.build(6000, "weapon_mount", "weapon_cog", "laser_rifle");
            WeaponHeadBlockEntity head = (WeaponHeadBlockEntity) level.getBlockEntity(new BlockPos(6000, 62, 3));
            Game.type("tick 2");
            assertEquals(WeaponStatus.NO_SIGNAL, head.status());
            assertTrue(head.speed() > 0);

            // A hopper's way in: the mount's item handler takes what the laser_charge data map values, and nothing else.
            var slot = level.getCapability(Capabilities.ItemHandler.BLOCK, new BlockPos(6000, 65, 3), Direction.UP);
            // Glowstone comes back whole as the remainder, while both cells are taken; one tick
            // later the head holds 200, so each cell is worth 100.
            assertEquals(1, slot.insertItem(0, new ItemStack(Items.GLOWSTONE), false).getCount());
            assertTrue(slot.insertItem(0, new ItemStack(GLItems.LASER_CELL.get(), 2), false).isEmpty());
            Game.type("tick 1");
            assertEquals(200f, head.held(), 0.01f);

            Game.type("hold minecraft:redstone_block");
            Game.type("useon 6001 62 3");
            Game.type("tick 1");
            assertEquals(WeaponCycle.Phase.CHARGING, head.phase());
            // Ticks until the phase leaves CHARGING, giving up after 100 ticks so a stuck charge
            // fails the next assert instead of hanging; firing then leaves 100 of the 200 held.
            for (int i = 0; i < 100 && head.phase() == WeaponCycle.Phase.CHARGING; i++) Game.type("tick 1");
            assertEquals(WeaponCycle.Phase.FIRING, head.phase());
            assertEquals(100f, head.held(), 0.01f);
        } finally {
            Weapons.clear(6000, redstone);
        }
    }
}
