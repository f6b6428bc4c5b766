/*
 * Runs a worn ring through its ticks: lighting up, telling the client of willpower, warning when
 * low, going out and lighting again. Power steps through ACTIVATING, ACTIVE, DEACTIVATING and
 * INACTIVE, and the typed "tick" command moves the server forward by just enough ticks for each
 * change.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.WillpowerPayload;
import io.github.priteto.createlanterns.power.Willpower;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The ring's tick (RingLifecycle -> RingTicker). */
class RingTickTest {

    @Test
    void aWornRingLightsInItsActivationTimeAndTellsOfWillpower() {
        ServerPlayer player = Wearers.wearing("Ticker");
        try {
            RingState state = RingService.worn(player);
            Game.type("tick 1");
            // One tick after the ring goes on, it is still lighting and not yet active.
            assertEquals(RingPower.ACTIVATING, state.power());
            assertEquals(RingItem.capacity(state.ring()), state.capacity());
            // How long lighting takes comes from the wearer's willpower, through
            // Willpower.activationTicks.
            Game.type("tick " + Willpower.activationTicks(RingService.profile(player).willpower()));
            assertEquals(RingPower.ACTIVE, state.power());
            RingService.train(player, 1f);
            // Training changes willpower, and the next tick sends a WillpowerPayload to the
            // client.
            assertTrue(Wearers.sent(player, () -> Game.type("tick 1")).stream().anyMatch(p -> p instanceof WillpowerPayload));
        } finally {
            Wearers.tidy(player);
        }
    }

    @Test
    void anEmptyingRingWarnsGoesOutAndRelightsFromItsTrickle() {
        ServerPlayer player = Wearers.wearing("Emptied");
        try {
            RingState state = RingService.worn(player);
            Game.type("tick 20");
            // At 4% of capacity the next tick fires LOW_POWER and nothing else.
            state.setEnergy(state.capacity() * 0.04f);
            assertEquals(List.of(RingEventType.LOW_POWER), Wearers.events(player, () -> Game.type("tick 1")));
            state.setEnergy(0f);
            // Empty charge fires DEPLETED, and the ring starts going out instead of stopping at
            // once.
            assertEquals(List.of(RingEventType.DEPLETED), Wearers.events(player, () -> Game.type("tick 1")));
            assertEquals(RingPower.DEACTIVATING, state.power());
            Game.type("tick " + RingService.DEPLETION_TICKS);
            assertEquals(RingPower.INACTIVE, state.power());
            // The trickle brings back a twentieth of a thousandth of the capacity a tick, until it can relight.
            float perTick = state.capacity() * 0.001f / 20f;
            // With a capacity of 1000 the trickle is 0.05 a tick, so a relight level of 10 would
            // need 200 ticks; the count is rounded up so the level is reached.
            Game.type("tick " + (int) Math.ceil(RingService.RELIGHT_ENERGY / perTick));
            assertTrue(state.power().isOn(), "relit at " + state.energy());
        } finally {
            Wearers.tidy(player);
        }
    }
}
