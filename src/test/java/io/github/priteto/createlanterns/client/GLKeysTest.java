/*
 * Puts a ring on Dev, presses ring keys through the client, and captures what the client sends
 * with Game.clientSends. The test checks both the payload and the server state it changed. After
 * each test the ring is pulled off and a tick runs, so the next test starts with no ring on either
 * side.
 */
package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ring's keys as the player presses them in a client tick, and the payloads they send. */
class GLKeysTest {

    private final ServerPlayer dev = Game.player("Dev");

    @AfterEach
    void takeOff() {
        RingService.pullOff(dev, true);
        // The tick lets the client's copy of the ring clear as well.
        Game.type("tick 1");
    }

    @Test
    void ringKeysAndTheSummonChordFromItsFileSendTheirPayloads() {
        assertEquals(RingService.Outcome.WORN, RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get())).outcome());
        // The tick lets the bestowed ring reach the client, which the ClientRing.worn check
        // confirms before any key is pressed.
        Game.type("tick 1");
        assertNotNull(ClientRing.worn());

        List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("key suit"));
        // The suit key sends exactly one payload, and the server has applied it by the time the
        // next line reads the state.
        assertEquals(List.of(new RingActionPayload(RingActionPayload.Action.TOGGLE_SUIT)), sent);
        assertTrue(RingService.worn(dev).suited());

        // Summon key 3 is bound to Ctrl+K in config/createlanterns/summon-keys.properties.
        sent = Game.clientSends(() -> Game.type("key summon_3"));
        // The Ctrl+K binding comes from the file, so this press sends one payload equal to
        // summonKey(3).
        assertEquals(1, sent.size(), sent.toString());
        ConstructPayload summon = assertInstanceOf(ConstructPayload.class, sent.getFirst());
        assertEquals(ConstructPayload.summonKey(3), summon);
    }
}
