/*
 * Drives ring flight through client keys. A double-tapped jump must send one TOGGLE_FLIGHT payload
 * that makes the server fly Dev. Held forward must then carry Dev along +z, and further after a
 * forward double tap raises the gear. After each test the ring is pulled off and Dev is put back
 * where the fields recorded him, with motion cleared.
 */
package io.github.priteto.createlanterns.client.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Ring flight as the player asks for it: a double tap of jump, then the movement keys. */
class FlightControlsTest {

    /**
     * These are recorded when each test instance is built, before its test runs, and takeOff
     * returns Dev to them.
     */
    private final ServerPlayer dev = Game.player("Dev");
    private final net.minecraft.world.phys.Vec3 was = dev.position();
    private final float yaw = dev.getYRot();
    private final float pitch = dev.getXRot();

    @AfterEach
    void takeOff() {
        RingService.pullOff(dev, true);
        dev.teleportTo(dev.serverLevel(), was.x, was.y, was.z, yaw, pitch);
        dev.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Thirty ticks let client and server settle after the reset before the next test.
        Game.type("tick 30");
    }

    @Test
    void aDoubleTappedJumpAsksTheServerToFly() {
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        RingState state = RingService.worn(dev);
        // Capacity is raised to at least 100 and filled, so flight has energy. sync sends this
        // state to the client.
        state.setCapacity(Math.max(state.capacity(), 100));
        state.setEnergy(state.capacity());
        RingService.sync(dev, state);
        // Twenty-five ticks pass before the first tap.
        Game.type("tick 25");

        Game.type("key jump");
        Game.type("tick 1");
        // Only the second tap is captured, one tick after the first, and it alone must send
        // TOGGLE_FLIGHT.
        List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("key jump"));
        assertEquals(List.of(new RingActionPayload(RingActionPayload.Action.TOGGLE_FLIGHT)), sent);
        assertTrue(RingService.worn(dev).flying());
    }

    @Test
    void heldForwardFliesAheadAndFasterInAHigherGear() {
        // Reuses the flight test as setup, asserts included.
        aDoubleTappedJumpAsksTheServerToFly();
        double gear0 = flownAhead();
        Game.type("key forward");
        Game.type("tick 1");
        // Two forward presses a tick apart raise the gear from 0 to 1.
        Game.type("key forward");
        assertEquals(1, RingService.worn(dev).gear());
        double gear1 = flownAhead();
        // Gear 0 must cover over 3 blocks, and gear 1 at least 3 more. For example 4 then 7.5
        // passes, but 4 then 6.5 fails.
        assertTrue(gear0 > 3 && gear1 > gear0 + 3, gear0 + " then " + gear1);
    }

    /** How far the server saw Dev go ahead (+z) while forward was held for a second. */
    private double flownAhead() {
        // Only z is measured, so the result is progress along +z over 20 held ticks plus one tick
        // after release.
        double from = dev.getZ();
        Game.type("key forward down");
        Game.type("tick 20");
        Game.type("key forward up");
        Game.type("tick 1");
        return dev.getZ() - from;
    }
}
