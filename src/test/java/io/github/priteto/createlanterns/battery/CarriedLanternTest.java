/*
 * Tests how a taken lantern (the power battery block) is carried. Breaking it puts it in a carried
 * place rather than the inventory. A second lantern in hand is set down. A sneaking use places the
 * carried one, and death sets it down near the body. While a lantern is carried, the hands neither
 * swap nor take clicks into the off hand. Each test stands its own player at its own x, so their
 * lanterns stay apart. The finally blocks undo sneaking and switch back to Dev.
 */
package io.github.priteto.createlanterns.battery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CarriedLanternTest {

    /** A survival player of this test's own, standing at (x, 65, 0). */
    static ServerPlayer at(String name, int x) {
        // Game.player joins a name on first use, so each name stays one player across the whole
        // run.
        ServerPlayer player = Game.player(name);
        player.moveTo(x + 0.5, 65, 0.5, 0, 0);
        Game.type("as " + name);
        return player;
    }

    /** How many lanterns stand within a few blocks of the player. */
    private static int lanternsAround(ServerPlayer player) {
        int found = 0;
        // Counts over a 9 by 9 by 9 cube, four blocks each way from the player's block.
        for (BlockPos pos : BlockPos.betweenClosed(player.blockPosition().offset(-4, -4, -4), player.blockPosition().offset(4, 4, 4))) {
            if (player.level().getBlockState(pos).getBlock() instanceof PowerBatteryBlock) found++;
        }
        return found;
    }

    @Test
    void aTakenLanternIsCarriedNotKeptAndSetDownAgain() {
        ServerPlayer player = at("Cari", 4000);
        ServerLevel level = player.serverLevel();
        try {
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 4002 64 0");
            Game.type("hold minecraft:air");
            assertTrue(Game.type("break 4002 64 0").contains("break: true"));
            assertTrue(CarriedLantern.carrying(player));
            assertFalse(player.getInventory().contains(CarriedLantern.lantern(player)));

            // A second lantern in the bag is not kept either: with one already carried it is set down.
            Game.type("hold createlanterns:power_battery");
            // One tick lets the carry logic see the second lantern in hand and set it down beside
            // the player.
            Game.type("tick 1");
            assertTrue(player.getMainHandItem().isEmpty());
            assertEquals(1, lanternsAround(player));
            assertTrue(CarriedLantern.carrying(player));

            // Used while sneaking, the carried lantern is placed where the player clicks.
            Game.type("sneak on");
            assertTrue(Game.type("useon 4003 62 2").contains("useon: CONSUME"));
            assertTrue(level.getBlockState(new BlockPos(4003, 62, 2)).getBlock() instanceof PowerBatteryBlock);
            assertFalse(CarriedLantern.carrying(player));

            // Carried at death, it is set down near where the player fell.
            Game.type("sneak off");
            Game.type("break 4003 62 2");
            assertTrue(CarriedLantern.carrying(player));
            // A generic kill with Float.MAX_VALUE damage makes sure the player dies, so the death
            // path runs.
            player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
            assertFalse(CarriedLantern.carrying(player));
            // Two lanterns: the one set down from the bag earlier and the one dropped at death,
            // both within four blocks.
            assertEquals(2, lanternsAround(player));
        } finally {
            Game.type("sneak off");
            Game.type("as Dev");
        }
    }

    @Test
    void theHandsDoNotSwapWhileALanternIsCarried() {
        net.minecraft.world.phys.Vec3 was = Game.player("Dev").position();
        ServerPlayer dev = at("Dev", 4040);
        try {
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 4042 64 0");
            Game.type("hold minecraft:air");
            Game.type("break 4042 64 0");
            Game.type("hold minecraft:arrow 5");
            Game.type("key swapOffhand");
            // Five arrows still in the main hand and an empty off hand show that the swap key did
            // nothing.
            assertEquals(5, dev.getMainHandItem().getCount());
            assertTrue(dev.getOffhandItem().isEmpty());
        } finally {
            Game.type("hold minecraft:air");
            // A sneaking use where the lantern stood puts it back down, so Dev carries nothing
            // into later tests.
            Game.type("sneak on");
            Game.type("useon 4042 64 0");
            Game.type("sneak off");
            assertFalse(CarriedLantern.carrying(dev));
            dev.teleportTo(was.x, was.y, was.z);
        }
    }

    @Test
    void theOffHandTakesNoClickWhileALanternIsCarried() {
        at("Offa", 4020);
        try {
            Game.type("hold createlanterns:power_battery");
            Game.type("useon 4022 64 0");
            Game.type("hold minecraft:air");
            Game.type("break 4022 64 0");
            Game.type("hold minecraft:arrow 5");
            Game.type("slot 36 0 pickup");
            // Menu slot 45 is the off hand; button 40 swaps the hovered slot with it.
            assertTrue(Game.type("slot 45 0 pickup").contains("0 minecraft:air in slot 45, 5 minecraft:arrow on the cursor"));
            Game.type("slot 36 0 pickup");
            // The swap button on slot 36 leaves the five arrows where they were.
            assertTrue(Game.type("slot 36 40 swap").contains("5 minecraft:arrow in slot 36"));
            Game.type("gamemode creative");
            // Creative mode sets slots directly, so this checks that path is refused as well.
            assertTrue(Game.type("creativeslot 45 minecraft:bow").contains("0 minecraft:air in slot 45"));
        } finally {
            Game.type("gamemode survival");
            Game.type("as Dev");
        }
    }
}
