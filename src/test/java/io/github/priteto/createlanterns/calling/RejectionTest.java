/*
 * Has a player put on a blue ring without any blue score being set, and checks that the ring
 * refuses them. Five things are checked: the chat message, an empty hand, no worn ring, no blue
 * ring carried, and one new loose blue ring in transit.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RejectionTest {

    @Test
    void anUnworthyRingFliesOffTheHand() {
        ServerPlayer wearer = Game.player("Unworthy");
        wearer.moveTo(1300, 65, 0);
        // Snapshot of the rings already in transit, so only rings flung by this test are counted
        // and later removed.
        List<RingsInTransit.Loose> before = RingsInTransit.get(Game.server()).all();
        Game.type("as Unworthy");
        try {
            Game.type("hold createlanterns:blue_power_ring");
            String out = Game.type("use");
            assertTrue(out.contains("[Unworthy] chat: The Blue ring finds too little hope in you."), out);
            assertTrue(wearer.getMainHandItem().isEmpty());
            // worn may return null, which is checked before isWorn is called.
            assertFalse(RingService.worn(wearer) != null && RingService.worn(wearer).isWorn());
            assertTrue(Worthiness.carried(wearer, GLRegistries.BLUE.get()) == null);
            assertTrue(RingsInTransit.get(Game.server()).all().stream()
                    .anyMatch(flung -> !before.contains(flung) && flung.ring().is(Calling.ring(GLRegistries.BLUE.get()))), "the ring flew off");
        } finally {
            RingsInTransit transit = RingsInTransit.get(Game.server());
            // Only rings that were not in the snapshot are removed, leaving earlier ones where
            // they were.
            for (RingsInTransit.Loose flung : transit.all()) if (!before.contains(flung)) transit.remove(flung);
            Game.type("as Dev");
        }
    }
}
