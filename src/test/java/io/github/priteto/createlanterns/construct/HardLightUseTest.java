/*
 * Summons one-block constructs, a bed and an anvil, from slot 0 of the wheel and uses them through
 * Game.type commands as a player would. The bed test dismisses the build while the player sleeps,
 * then respawns and checks where the player came back. The anvil test renames a held item forty
 * times. It then checks that the experience level and the anvil block are as expected.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Sleep in a construct's bed ends when it is dismissed, and the respawn point it gave is forgotten with it. */
class HardLightUseTest {

    @Test
    void sleepInAConstructBedEndsWhenItGoesAndTheRespawnGoesToTheWorldSpawn() {
        ServerPlayer sleeper = Bearers.dev(8000);
        ServerLevel level = sleeper.serverLevel();
        try {
            RingService.profile(sleeper).setBlueprint(0, Optional.of(new Blueprint("Bed", List.of(
                    new Blueprint.Part(BlockPos.ZERO, Blocks.RED_BED.defaultBlockState(), null)), 0f)));
            Bearers.wheel(0);
            UUID built = ConstructService.activeConstruct(sleeper, 0).orElseThrow();
            // A blueprint with one part at BlockPos.ZERO gives a one-entry block map, so its first
            // key is where the bed stands.
            BlockPos bed = SableConstructs.blocks(level, built).keySet().iterator().next();
            // Night makes the bed usable; finally sets day back.
            Game.type("/time set night");
            Game.type("useon " + bed.getX() + " " + bed.getY() + " " + bed.getZ());
            assertTrue(sleeper.isSleeping());

            // Picking slot 0 again dismisses the build, and sleep must end at once, before any
            // tick passes.
            Bearers.wheel(0);
            assertFalse(sleeper.isSleeping());
            // Waiting two ticks past SableConstructs.lightTicks(2) lets the dismissed build finish
            // fading before the respawn.
            Game.type("tick " + (SableConstructs.lightTicks(2) + 2));
            Game.type("respawn");
            // Respawning replaces the player object, so the player is fetched again by name
            // instead of reusing the old reference.
            sleeper = Game.player("Dev");
            assertNull(sleeper.getRespawnPosition());
            // With no respawn point kept, the player comes back at the level's shared spawn
            // position.
            assertEquals(level.getSharedSpawnPos(), sleeper.blockPosition());
        } finally {
            // Tidying goes through a fresh lookup by name, since the sleeper variable may still
            // hold the object from before the respawn.
            Bearers.tidy(Game.player("Dev"));
            Game.type("/time set day");
        }
    }

    @Test
    void renamingAtAnAnvilOfHardLightNeverChipsIt() {
        ServerPlayer dev = Bearers.dev(8100);
        try {
            RingService.profile(dev).setBlueprint(0, Optional.of(new Blueprint("Anvil", List.of(
                    new Blueprint.Part(BlockPos.ZERO, Blocks.ANVIL.defaultBlockState(), null)), 0f)));
            Bearers.wheel(0);
            BlockPos anvil = SableConstructs.blocks(dev.serverLevel(), ConstructService.activeConstruct(dev, 0).orElseThrow()).keySet().iterator().next();
            // The level is read before forty levels are added, and the final check expects that
            // same starting level after the forty renames.
            int levels = dev.experienceLevel;
            Game.type("/xp add Dev 40 levels");
            Game.type("hold minecraft:gold_block");
            Game.type("useon " + anvil.getX() + " " + anvil.getY() + " " + anvil.getZ());
            // In the anvil screen the hotbar begins at menu slot 30, so adding the selected index
            // picks up the held gold block.
            Game.type("slot " + (30 + dev.getInventory().selected) + " 0 pickup");
            // 40 uses of an anvil that chips at 12% a use would all but surely chip it
            for (int use = 0; use < 40; use++) {
                // Each pass puts the stack in input slot 0, clears the name field and types a
                // letter other than the last one, so every pass is a real rename. It then takes
                // the result from slot 2.
                Game.type("slot 0 0 pickup");
                Game.type("tick 1");
                Game.type("press backspace");
                Game.type("type " + (use % 2 == 0 ? "a" : "b"));
                Game.type("slot 2 0 pickup");
            }
            assertEquals(levels, dev.experienceLevel);
            // The block must still be a plain ANVIL, not a chipped or damaged one.
            assertEquals(Blocks.ANVIL, dev.level().getBlockState(anvil).getBlock());
        } finally {
            Game.type("press escape");
            Bearers.tidy(dev);
        }
    }
}
