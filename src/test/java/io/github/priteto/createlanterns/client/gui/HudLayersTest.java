package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HUD layers the client registered, drawn by the launcher's frame as the game draws its GUI. */
class HudLayersTest {

    private final ServerPlayer dev = Game.player("Dev");

    @AfterEach
    void takeOff() {
        RingService.pullOff(dev, true);
        Game.type("tick 1");
        Game.type("frame");
    }

    @Test
    void theChargeSlotAndWillpowerBarShowTheWornRing() throws Exception {
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        RingState state = RingService.worn(dev);
        state.setCapacity(200);
        state.setEnergy(50);
        RingService.sync(dev, state);
        Game.type("tick 1");
        Game.type("frame");
        Thread.sleep(120);
        // The slot shows the ring's charge as the server has it, from the client's synced copy.
        String frame = Game.type("frame");
        assertTrue(frame.contains("[frame] " + RingItem.percent(state.energy(), state.capacity()) + "%"), frame);
        assertEquals(List.of("green"), RingHud.lastLights());
    }
}
