/*
 * Checks that falling ships are held back. The crash command must answer in chat with no error,
 * the falling-ship entity type must be null, and bringDown must return false. Ticking through a
 * night must spawn no FallingShip. The second test checks that no ship block or item can be found
 * by name, in the block registry, or among the registered fields.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLCreativeTabs;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLRegistries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ShipsWithheldTest {

    @Test
    void noShipCrashesByCommandOrByNight() {
        ServerPlayer watcher = Game.player("Watcher");
        ServerLevel level = watcher.serverLevel();
        // The current day time is saved so finally can restore it after the night.
        long time = level.getDayTime();
        Game.type("as Dev");
        String out = Game.type("/createlanterns crash green");
        assertFalse(out.contains("error"), out);
        assertTrue(out.contains("[Dev] chat:"), out);
        assertNull(GLEntities.FALLING_SHIP);
        assertFalse(Crashes.bringDown(watcher, GLRegistries.GREEN.get()));

        // 18000 is midnight in Minecraft day time.
        level.setDayTime(18000);
        try {
            Game.type("tick 40");
            // Checks every entity in the level, not only those near the watcher.
            assertTrue(level.getAllEntitiesList().stream().noneMatch(entity -> entity instanceof FallingShip));
        } finally {
            level.setDayTime(time);
        }
    }

    @Test
    void noShipBlockIsRegisteredOrListed() {
        // Called first so the server and its registries exist before anything is looked up.
        Game.server();
        for (String block : new String[] {"green_thruster", "green_emblem_plating", "green_flight_controller", "green_light_strip"})
            assertTrue(Game.type("hold createlanterns:" + block).contains("no item createlanterns:" + block));
        // Scans every registered block id for this mod's namespace with a path containing thruster
        // or hull_plating.
        assertTrue(BuiltInRegistries.BLOCK.keySet().stream()
                .noneMatch(id -> id.getNamespace().equals("createlanterns") && (id.getPath().contains("thruster") || id.getPath().contains("hull_plating"))));
        assertNull(GLBlocks.BURNING_WRECKAGE);
        assertNull(GLCreativeTabs.SHIP_PARTS);
    }
}
