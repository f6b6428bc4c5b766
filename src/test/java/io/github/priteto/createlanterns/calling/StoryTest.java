/*
 * Walks green through its story. A score of 70 brings a whisper on the next tick and beat 1. A
 * score of 200, with beat 1 back-dated, brings a dream while the player sleeps through a night and
 * reaches beat 2. A score of 500, with beat 2 back-dated, brings a green seeker. The second test
 * gives the withheld lights gold and ultraviolet huge scores and old beats, then checks that no
 * chat and no seeker follow.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;

class StoryTest {

    @Test
    void aWhisperThenADreamThenTheTickSendsASeeker() {
        ServerPlayer dreamer = Game.player("Dreamer");
        dreamer.moveTo(1900, 65, 0);
        Ledger ledger = Calling.ledger(dreamer);
        long story = GLConfig.SERVER.storyTicks();

        ledger.set("green", 70f);
        String out = Game.type("tick 20");
        assertTrue(out.contains("[Dreamer] chat: Something notices your will."), out);
        // The whisper must have moved the player to beat 1.
        assertEquals(1, ledger.beat("green"));

        long now = dreamer.level().getGameTime();
        ledger.set("green", 200f);
        // Beat 1 is dated one story length back, so the dream is not held back by story time.
        ledger.reachBeat("green", 1, now - story);
        // One sleeper is enough for the night to pass (the other players of the run are awake).
        GameRules.IntegerValue sleepers = dreamer.level().getGameRules().getRule(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE);
        // Set back to 100 in finally.
        sleepers.set(0, Game.server());
        try {
            Game.type("/time set night");
            Game.type("as Dreamer");
            Game.type("hold minecraft:red_bed");
            Game.type("useon 1900 64 0");
            // The bed is used twice at the same spot, and finally removes the block there
            // afterward.
            Game.type("useon 1900 64 0");
            // 101 ticks runs just past the 100 ticks a player must sleep before Minecraft lets the
            // night pass.
            out = Game.type("tick 101");
        } finally {
            sleepers.set(100, Game.server());
            dreamer.level().removeBlock(new BlockPos(1900, 64, 0), false);
            Game.type("as Dev");
        }
        assertTrue(out.contains("[Dreamer] chat: You dream of a green light."), out);
        assertEquals(2, ledger.beat("green"));

        ledger.set("green", 500f);
        // Uses the same now read earlier, so beat 2 is a full story length old.
        ledger.reachBeat("green", 2, now - story);
        Game.type("tick 20");
        RingSeeker seeker = Calling.findSeeker(dreamer);
        assertNotNull(seeker);
        seeker.discard();
        assertEquals("green", seeker.band().name());
    }

    @Test
    void theWithheldLightsAreNeverCalled() {
        ServerPlayer jester = Game.player("Jester");
        jester.moveTo(2000, 65, 0);
        Ledger ledger = Calling.ledger(jester);
        // Three story lengths back, far past any wait a beat could need.
        long past = jester.level().getGameTime() - 3 * GLConfig.SERVER.storyTicks();
        for (String light : new String[] {"gold", "ultraviolet"}) {
            ledger.set(light, 10_000f);
            ledger.reachBeat(light, 2, past);
        }
        String out = Game.type("tick 20");
        // Any chat line at all sent to Jester fails the test.
        assertFalse(out.contains("[Jester] chat:"), out);
        assertNull(Calling.findSeeker(jester));
    }
}
