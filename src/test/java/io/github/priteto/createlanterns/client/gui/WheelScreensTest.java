package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.network.PowerChoicePayload;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The two wheels, opened by their keys and driven through their input methods. They hide the window's cursor through GLFW. */
class WheelScreensTest {

    private final ServerPlayer dev = Game.player("Dev");
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void wear() {
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        Game.type("tick 1");
    }

    @AfterEach
    void takeOff() {
        mc.setScreen(null);
        RingService.pullOff(dev, true);
        Game.type("tick 1");
    }

    @Test
    void theConstructWheelKeyOpensTheWheelAndANumberKeyUsesThatSlice() {
        Game.type("key construct_wheel");
        ConstructWheelScreen wheel = assertInstanceOf(ConstructWheelScreen.class, mc.screen);
        List<CustomPacketPayload> sent = Game.clientSends(() -> wheel.keyPressed(GLFW.GLFW_KEY_1, 0, 0));
        assertEquals(ConstructPayload.Action.USE_SLOT, assertInstanceOf(ConstructPayload.class, sent.getFirst()).action());
        assertNull(mc.screen);
    }

    @Test
    void theModifierWithThePowerKeyOpensTheAbilityWheelAndAClickChoosesTheHoveredAbility() {
        Game.type("key modifier+power");
        AbilityWheelScreen wheel = assertInstanceOf(AbilityWheelScreen.class, mc.screen);
        wheel.mouseScrolled(0, 0, 0, -1);
        List<CustomPacketPayload> sent = Game.clientSends(() -> wheel.mouseClicked(0, 0, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        assertEquals("green", assertInstanceOf(PowerChoicePayload.class, sent.getFirst()).light());
        assertNull(mc.screen);
    }
}
