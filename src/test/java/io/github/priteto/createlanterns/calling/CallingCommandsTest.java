/*
 * Tests the calling commands as typed lines. The spectrum command sets a player's Willpower and
 * then lists it. The call command sends a seeker of the named band. The crash command is rejected
 * as an incorrect argument in this edition. The mantle command sends a worn ring to another
 * player, who takes it by using the seeker. Players join by name once, so each test uses names of
 * its own.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.ring.RingService;

import org.junit.jupiter.api.Test;

class CallingCommandsTest {

    @Test
    void spectrumSetsAndShowsTheLedger() {
        Game.player("Cara");
        Game.type("as Dev");
        assertTrue(Game.type("/createlanterns spectrum Cara green 12.5").contains("[Dev] chat: Set Willpower of Cara to 12.5"));
        String out = Game.type("/createlanterns spectrum Cara");
        assertTrue(out.contains("[Dev] chat: Willpower: 12.5 points"), out);
        // Gold was never set for Cara, so it must not appear in the listing.
        assertFalse(out.contains("Gold"), out);
    }

    @Test
    void callSendsARingSeeker() {
        var dana = Game.player("Dana");
        Game.type("as Dev");
        String out = Game.type("/createlanterns call Dana blue");
        assertTrue(out.contains("[Dev] chat: Called the Blue ring to Dana"), out);
        RingSeeker seeker = Calling.findSeeker(dana);
        assertNotNull(seeker);
        assertEquals("blue", seeker.band().name());
        // Discarded so that the seeker does not linger into later tests.
        seeker.discard();
    }

    @Test
    void crashIsRefusedInAnEditionWithoutShips() {
        Game.type("as Dev");
        String out = Game.type("/createlanterns crash green");
        // The crash command rejects its argument here, so the ship message never shows.
        assertTrue(out.contains("[Dev] chat: Incorrect argument for command"), out);
        assertFalse(out.contains("ship is coming down"), out);
    }

    @Test
    void mantlePassesTheWornRingToAnotherPlayerWhoTakesIt() {
        var ella = Game.player("Ella");
        var finn = Game.player("Finn");
        Game.type("as Dev");
        Game.type("/createlanterns spectrum Ella green 1000");
        Game.type("/createlanterns spectrum Finn green 1000");
        Game.type("as Ella");
        try {
            Game.type("hold createlanterns:power_ring");
            Game.type("use");
            assertNotNull(RingService.worn(ella));
            // Naming a player who is not here still gets a chat reply, and the ring stays worn for
            // the mantle to Finn.
            assertTrue(Game.type("/createlanterns mantle Nobody").contains("[Ella] chat:"));
            String out = Game.type("/createlanterns mantle Finn");
            assertTrue(out.contains("[Ella] chat: Your Green ring is on its way to Finn."), out);
            assertNull(RingService.worn(ella));
            assertNotNull(Calling.findSeeker(finn));
            Game.type("as Finn");
            out = Game.type("useat ring_seeker");
            // Finn taking the ring is reported in Ella's chat, not in Finn's.
            assertTrue(out.contains("[Ella] chat: Finn took your Green ring."), out);
            assertNotNull(RingService.worn(finn));
            // The ring Finn wears keeps the green spectrum it had as Ella's.
            assertEquals("green", io.github.priteto.createlanterns.ring.RingItem.spectrum(RingService.worn(finn).ring()).name());
        } finally {
            Game.type("as Dev");
        }
    }
}
