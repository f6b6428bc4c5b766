/*
 * Checks that the points of the ring a player wears reach their client as a deed_points payload,
 * and only when those points change. The player is called to indigo by command, takes the ring
 * from the seeker, and is then given a new indigo score. The first 20-tick pass must send the
 * payload, and a second pass with nothing changed must not.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class DeedPointsTest {

    @Test
    void theWornRingsPointsGoToTheHudWhenTheyChange() {
        ServerPlayer counter = Game.player("Counter");
        counter.moveTo(1200, 65, 0);
        Game.type("as Dev");
        Game.type("/createlanterns call Counter indigo");
        Game.type("as Counter");
        try {
            Game.type("useat ring_seeker");
            Calling.ledger(counter).set("indigo", 12.5f);
            String out = Game.type("tick 20");
            assertTrue(out.contains("[payload] Counter <- createlanterns:deed_points"), out);
            // DeedPoints.told keeps what was sent to the player, and its first entry must carry
            // the 12.5 just set.
            assertEquals(12.5f, DeedPoints.told(counter).getFirst().points(), 0.01f);
            // With no score change between the two passes, nothing new goes to Counter.
            assertFalse(Game.type("tick 20").contains("Counter <- createlanterns:deed_points"));
        } finally {
            Game.type("as Dev");
        }
    }
}
