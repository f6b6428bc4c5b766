/*
 * Tests answering a ring seeker, the entity that a call sends. Using it accepts the ring and puts
 * it on. A sneaking use refuses the ring, sends the seeker away, counts the refusal and raises the
 * bar for that spectrum by half. Refusing a loose ring that is homing while it waits leaves it
 * waiting with no one chosen. Each player stands at a place of its own, and each test switches
 * back to Dev when done.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AnswerTest {

    @Test
    void acceptingASeekerBestowsItsRing() {
        ServerPlayer taker = Game.player("Taker");
        taker.moveTo(1000, 65, 0);
        Game.type("as Dev");
        Game.type("/createlanterns call Taker blue");
        Game.type("as Taker");
        try {
            String out = Game.type("useat ring_seeker");
            assertTrue(out.contains("[Taker] title: Blue Lantern Corps"), out);
            // The ring worn is the very item that Calling maps to the blue spectrum.
            assertSame(Calling.ring(GLRegistries.BLUE.get()), RingService.worn(taker).ring().getItem());
            // The ledger records the blue beat as CHOSEN, and findSeeker then finds no seeker left
            // for Taker.
            assertEquals(Calling.CHOSEN, Calling.ledger(taker).beat("blue"));
            assertNull(Calling.findSeeker(taker));
        } finally {
            Game.type("as Dev");
        }
    }

    @Test
    void refusingASeekerSendsItAwayAndRaisesTheBar() {
        ServerPlayer refuser = Game.player("Refuser");
        refuser.moveTo(1100, 65, 0);
        Ledger ledger = Calling.ledger(refuser);
        Spectrum blue = GLRegistries.BLUE.get();
        // The bar is read before the call so the raise can be checked as a ratio afterwards.
        float bar = Calling.bar(ledger, blue);
        Game.type("as Dev");
        Game.type("/createlanterns call Refuser blue");
        RingSeeker seeker = Calling.findSeeker(refuser);
        Game.type("as Refuser");
        Game.type("sneak on");
        try {
            String out = Game.type("useat ring_seeker");
            assertTrue(out.contains("[Refuser] chat: You turned away the Blue ring."), out);
            assertEquals(1, ledger.refusals("blue"));
            // One refusal multiplies the bar by 1.5, so a bar of 10 would become 15.
            assertEquals(bar * 1.5f, Calling.bar(ledger, blue), 0.01f);
            assertNull(Calling.findSeeker(refuser));
        } finally {
            seeker.discard();
            Game.type("sneak off");
            Game.type("as Dev");
        }
    }

    @Test
    void refusingAWaitingLooseRingLeavesItWaiting() {
        ServerPlayer shy = Game.player("Shy");
        ServerPlayer dev = Game.player("Dev");
        // Shy stands where Dev is, so the ring that Dev drops lands beside Shy.
        shy.moveTo(dev.getX(), dev.getY(), dev.getZ());
        // The loose rings already in transit are kept so that the finally block removes only the
        // one this test adds.
        List<RingsInTransit.Loose> before = RingsInTransit.get(Game.server()).all();
        Game.type("as Dev");
        Game.type("/createlanterns spectrum Shy green 1000");
        Game.type("hold createlanterns:power_ring");
        Game.type("key drop");
        // Gives the dropped ring 25 ticks before a seeker with a homing target is looked for
        // within eight blocks of Shy.
        Game.type("tick 25");
        Game.type("as Shy");
        Game.type("sneak on");
        try {
            RingSeeker seeker = shy.serverLevel().getEntitiesOfClass(RingSeeker.class, shy.getBoundingBox().inflate(8),
                    it -> it.homing() != null).getFirst();
            Game.type("useat ring_seeker");
            assertEquals(RingSeeker.Mode.WAITING, seeker.mode());
            assertNull(seeker.chosen());
        } finally {
            RingsInTransit transit = RingsInTransit.get(Game.server());
            for (RingsInTransit.Loose loose : transit.all()) if (!before.contains(loose)) transit.remove(loose);
            Game.type("sneak off");
            Game.type("as Dev");
        }
    }
}
