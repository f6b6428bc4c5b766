package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Potency between lights: what a light worn near another becomes, gathered on the ring tick and told to the client. */
class PotencyTest {

    private ServerPlayer dev;
    private ServerPlayer near;

    @BeforeEach
    void stage() {
        dev = Stage.set();
        near = Game.player("Potter");
        near.teleportTo(dev.getX() + 2, dev.getY(), dev.getZ());
    }

    @AfterEach
    void clear() {
        RingService.strip(near);
        near.getInventory().clearContent();
        Game.type("as Potter");
        Game.type("leave");
        Stage.strike();
    }

    /** Blue nearby quenches red and feeds green; with nobody near, a light is whole. */
    @Test
    void blueNearbyQuenchesRedAndFeedsGreen() {
        Stage.wear("red");
        assertEquals(1F, RingPotency.of(dev, "red"));
        assertEquals(RingService.Outcome.WORN, RingService.bestow(near, Stage.ring("blue")).outcome());
        RingService.wake(near);
        String out = Game.type("tick 41");
        assertTrue(RingPotency.of(dev, "red") < 1F, "red near blue: " + RingPotency.of(dev, "red"));
        assertTrue(out.contains("[payload] Dev <- createlanterns:potency"), out);
        assertTrue(RingPotency.drain(dev) > 1F);

        Stage.wear("green");
        Game.type("tick 41");
        assertTrue(RingPotency.of(dev, "green") > 1F, "green near blue: " + RingPotency.of(dev, "green"));
    }
}
