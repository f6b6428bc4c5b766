package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HUD layers the client registered, drawn as the game draws its GUI each frame, and what they work out to show. */
class HudLayersTest {

    private final ServerPlayer dev = Game.player("Dev");

    @AfterEach
    void takeOff() {
        RingService.pullOff(dev, true);
        Game.type("tick 1");
        frame();
    }

    @Test
    void theChargeSlotAndWillpowerBarShowTheWornRing() throws Exception {
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        RingState state = RingService.worn(dev);
        state.setCapacity(200);
        state.setEnergy(50);
        RingService.sync(dev, state);
        Game.type("tick 1");
        frame();
        Thread.sleep(120);
        frame();
        // The slot shows the ring's charge as the server has it, from the client's synced copy.
        assertEquals(RingItem.percent(state.energy(), state.capacity()) + "%", ChargeSlot.lastText());
        assertEquals(List.of("green"), RingHud.lastLights());
    }

    private static void frame() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers());
        for (RegisterGuiLayersEvent.NamedLayer layer : RegisterGuiLayersEvent.registered()) layer.layer().render(graphics, DeltaTracker.ONE);
    }
}
