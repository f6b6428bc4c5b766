/*
 * Covers the ring's suit: it is raised and put away with the "suit" key or a TOGGLE_SUIT payload,
 * costs charge to form and more to keep up, and takes part of a blow. When the charge cannot pay
 * for a blow, the suit falls and the blow lands in full. Wearers.events gathers the ring events
 * fired while its runnable runs, so each step can check exactly which events it caused.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.RingActionPayload;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The suit, drawn up by its key, kept up at a cost, taking part of each blow. */
class RingSuitTest {

    @Test
    void theSuitKeyDrawsItUpItTakesPartOfABlowAndTheKeyPutsItAway() {
        ServerPlayer dev = Wearers.wearing("Dev");
        try {
            Game.type("tick 20");
            RingState state = RingService.worn(dev);
            float full = state.energy();
            // Pressing the key fires exactly one event, SUIT_UP.
            assertEquals(List.of(RingEventType.SUIT_UP), Wearers.events(dev, () -> Game.type("key suit")));
            assertTrue(state.suited());
            float formed = state.energy();
            assertTrue(formed < full, "forming costs charge");
            Game.type("tick 20");
            assertTrue(state.energy() < formed, "upkeep costs charge");
            float health = dev.getHealth();
            List<RingEventType> hit = Wearers.events(dev, () -> dev.hurt(dev.damageSources().generic(), 4f));
            assertEquals(List.of(RingEventType.SUIT_HIT), hit);
            // A blow of 4 takes less than 4 health from a suited wearer, because the suit takes
            // part of it.
            assertTrue(dev.getHealth() > health - 4f, "took " + (health - dev.getHealth()));
            Game.type("tick 20");
            // The same key pressed again fires only SUIT_DOWN.
            assertEquals(List.of(RingEventType.SUIT_DOWN), Wearers.events(dev, () -> Game.type("key suit")));
            assertFalse(state.suited());
        } finally {
            Wearers.tidy(dev);
        }
    }

    @Test
    void aSuitWithTooLittleChargeForABlowDropsAndTheWholeBlowGoesThrough() {
        ServerPlayer player = Wearers.wearing("Spent");
        try {
            Game.type("tick 20");
            Wearers.send(player, new RingActionPayload(RingActionPayload.Action.TOGGLE_SUIT));
            RingState state = RingService.worn(player);
            assertTrue(state.suited());
            // A hundredth of a unit of charge is too little for any part of a blow of 4.
            state.setEnergy(0.01f);
            float health = player.getHealth();
            player.hurt(player.damageSources().generic(), 4f);
            // With the suit spent, all 4 points of the blow come off health, within 0.01.
            assertEquals(health - 4f, player.getHealth(), 0.01f);
            assertFalse(state.suited());
            // The failed suit empties the ring down to exactly zero.
            assertEquals(0f, state.energy());
        } finally {
            Wearers.tidy(player);
        }
    }
}
