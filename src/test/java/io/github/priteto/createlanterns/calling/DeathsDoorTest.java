/*
 * Runs the shared game harness through typed commands to check what happens as a player dies or
 * comes back. The three cases are a red ring saving a worthy player, a black ring raising the
 * dying in hardcore, and a black seeker sent to a player as they respawn. Each test moves its
 * player to its own x coordinate, away from the other tests' players, and makes that player the
 * actor with "as". Every setting it changes, including the actor, is put back in a finally block
 * so later tests start from the same state.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class DeathsDoorTest {

    @Test
    void redSparesAWorthyPlayerAtDeathsDoor() {
        ServerPlayer dying = Game.player("Doorstep");
        dying.moveTo(1700, 65, 0);
        // A red score of 300 is what makes this player count as worthy of red here.
        Calling.ledger(dying).set("red", 300f);
        // Holding moments certain is switched on only around the attack and switched off again in
        // finally.
        Calling.holdMomentsCertain(true);
        Game.type("as Doorstep");
        try {
            String out = Game.type("attack Doorstep 100");
            assertTrue(out.contains("[Doorstep] chat: At death's door, a red light reaches for you."), out);
            assertTrue(out.contains("[Doorstep] title: Red Lantern Corps"), out);
            assertTrue(dying.isAlive());
            // The player survives at half their maximum health, e.g. 10 of 20, so the red light
            // both saved them and set their health.
            assertEquals(dying.getMaxHealth() / 2, dying.getHealth(), 0.01f);
            assertSame(Calling.ring(GLRegistries.RED.get()), RingService.worn(dying).ring().getItem());
        } finally {
            Calling.holdMomentsCertain(false);
            Game.type("as Dev");
        }
    }

    @Test
    void blackRaisesTheDyingInHardcore() {
        ServerPlayer dying = Game.player("Riser");
        dying.moveTo(1750, 65, 0);
        // Hardcore is turned off again in finally so no other test runs in hardcore.
        Game.type("hardcore on");
        Calling.holdMomentsCertain(true);
        Game.type("as Riser");
        try {
            String out = Game.type("attack Riser 100");
            assertTrue(out.contains("[Riser] chat: You have risen."), out);
            assertTrue(dying.isAlive());
            assertSame(Calling.ring(GLRegistries.BLACK.get()), RingService.worn(dying).ring().getItem());
        } finally {
            Game.type("hardcore off");
            Calling.holdMomentsCertain(false);
            Game.type("as Dev");
        }
    }

    @Test
    void blackComesForAPlayerAsTheyRespawn() {
        ServerPlayer dying = Game.player("Revenant");
        dying.moveTo(1800, 65, 0);
        Ledger ledger = Calling.ledger(dying);
        ledger.set("black", 10_000f);
        // Beat 2 is dated one full story length in the past, so its story time has already run by
        // the time the player dies.
        ledger.reachBeat("black", 2, dying.level().getGameTime() - GLConfig.SERVER.storyTicks());
        // The box runs x 1796..1803, y 60..71, z -4..3 and encloses the player's spot at (1800,
        // 65, 0); finally sets it back to plains.
        Game.type("/fillbiome 1796 60 -4 1803 71 3 minecraft:deep_dark");
        Game.type("as Revenant");
        try {
            Game.type("attack Revenant 100");
            Game.type("respawn");
            // The player is looked up again because a respawn in Minecraft replaces the
            // ServerPlayer object, so the old reference is no longer the living player.
            RingSeeker seeker = Calling.findSeeker(Game.player("Revenant"));
            assertNotNull(seeker);
            // The seeker is discarded before the band check, so a failing assert still leaves no
            // seeker in the world.
            seeker.discard();
            assertEquals("black", seeker.band().name());
        } finally {
            Game.type("as Dev");
            Game.type("/fillbiome 1796 60 -4 1803 71 3 minecraft:plains");
        }
    }
}
