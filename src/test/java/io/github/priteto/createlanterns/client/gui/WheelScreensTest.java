/*
 * Tests the construct and ability wheels through typed key, mouse, click and scroll commands.
 * Game.clientSends captures what the client sends while a command runs, so each test can check
 * which payload went out. wear gives Dev a green power ring before each test. takeOff releases
 * both held keys, closes any screen, empties blueprint slot 0 and pulls the ring off, so a failed
 * test leaves no key down and no slot filled. openAndClick bundles the hold, click and release
 * steps the right-click test repeats.
 */
package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.network.PowerChoicePayload;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The two wheels, held open by their keys and driven by the mouse; the construct wheel's slice 0 lies north of its centre. */
class WheelScreensTest {

    /**
     * Appended to a button name to make a click command on slice 0; the leading space separates it
     * from the button.
     */
    private static final String SLICE_0 = " 213 80";
    private final ServerPlayer dev = Game.player("Dev");
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void wear() {
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        Game.type("tick 1");
    }

    @AfterEach
    void takeOff() {
        Game.type("key construct_wheel up");
        Game.type("key sneak up");
        mc.setScreen(null);
        RingService.profile(dev).setBlueprint(0, Optional.empty());
        RingService.pullOff(dev, true);
        Game.type("tick 1");
    }

    @Test
    void releasingTheConstructWheelKeyUsesTheSliceUnderTheMouse() {
        Game.type("key construct_wheel down");
        Game.type("tick 1");
        assertInstanceOf(ConstructWheelScreen.class, mc.screen);
        // Moving the mouse 40 up from the centre puts it over slice 0, so letting the key go
        // should use slot 0.
        Game.type("mouse 0 -40");
        List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("key construct_wheel up"));
        assertEquals(ConstructPayload.useSlot(0), sent.getFirst());
        assertNull(mc.screen);
    }

    @Test
    void rightClicksAtASavedSliceRedesignItAndWithShiftForgetIt() {
        RingService.profile(dev).setBlueprint(0, Optional.of(new Blueprint("Post", List.of(
                new Blueprint.Part(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState(), null)), 0f)));
        RingService.sendProfile(dev);
        // The slot is filled and the profile sent first, so the client's wheel sees slice 0 as
        // saved and a right click there sends redesign(0).
        assertEquals(List.of(ConstructPayload.redesign(0)), Game.clientSends(() -> openAndClick("right" + SLICE_0)));
        // The wheel opened while designing cancels the design from its hub.
        assertEquals(List.of(ConstructPayload.of(ConstructPayload.Action.CANCEL)), Game.clientSends(() -> openAndClick("right")));
        // With sneak held, two right clicks on the saved slice yield a single forget(0) payload,
        // and the server's slot 0 is then empty.
        Game.type("key sneak down");
        assertEquals(List.of(ConstructPayload.forget(0)), Game.clientSends(() -> openAndClick("right" + SLICE_0, "right" + SLICE_0)));
        assertTrue(RingService.profile(dev).blueprint(0).isEmpty());
    }

    @Test
    void releasingTheModifierUnderThePowerKeysWheelChoosesTheHoveredAbility() {
        Game.type("key modifier+power down");
        Game.type("tick 1");
        assertInstanceOf(AbilityWheelScreen.class, mc.screen);
        // One scroll step moves the hover onto an ability; the test expects it to be the green
        // light of the worn ring.
        Game.type("scroll -1");
        List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("key modifier+power up"));
        assertEquals("green", assertInstanceOf(PowerChoicePayload.class, sent.getFirst()).light());
        assertNull(mc.screen);
    }

    /** Holds the wheel key, clicks on the wheel, and lets the key go. */
    private static void openAndClick(String... clicks) {
        Game.type("key construct_wheel down");
        Game.type("tick 1");
        for (String click : clicks) Game.type("click " + click);
        Game.type("key construct_wheel up");
        Game.type("tick 1");
    }
}
