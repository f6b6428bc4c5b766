/*
 * Checks that ring data the server sends ends up in the client's own attachments. The first test
 * changes Dev's willpower on the server and sends it two ways: the whole profile, then willpower
 * alone. It then runs a tick so the client handles the payload, and reads the client's copy. The
 * second test has a second player put a ring on. It checks that Dev's client copy of her gets the
 * synced ring and a bearer pose. Both tests restore what they changed in finally blocks.
 */
package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

/** What the server sends the client lands in the client's own copy, on the client's turn. */
class ClientPayloadHandlersTest {

    @Test
    void theProfileAndWillpowerTheServerSendsReachTheClientsCopy() {
        ServerPlayer dev = Game.player("Dev");
        LanternProfile server = RingService.profile(dev);
        // Fetched once before any send, and the asserts read this same reference. They only pass
        // if the handlers update the attachment object the client already holds.
        LanternProfile client = Minecraft.getInstance().player.getData(GLAttachments.PROFILE);
        // The starting willpower is kept so finally can put it back and resend the whole profile.
        float will = server.willpower();
        try {
            server.setWillpower(42.5f);
            RingService.sendProfile(dev);
            // Without this tick the payload has been sent but not yet handled, so the client would
            // still read the old value.
            Game.type("tick 1"); // the client's turn: what it was sent is handled
            assertEquals(42.5f, client.willpower());
            server.setWillpower(17f);
            // This is the willpower-only path. Because 17 differs from 42.5, a handler that
            // ignored this payload would fail the next assert.
            RingService.sendWillpower(dev);
            Game.type("tick 1");
            assertEquals(17f, client.willpower());
        } finally {
            server.setWillpower(will);
            RingService.sendProfile(dev);
        }
    }

    /** Another player's ring going on reaches this client's copy of them: the synced ring, and the ring event's wear gesture. */
    @Test
    void anotherPlayersRingEventsReachThisClientsCopyOfThem() {
        ServerPlayer dev = Game.player("Dev"), eve = Game.player("Eve");
        // Eve is placed two blocks from Dev, whose client looks her up by entity id below.
        eve.teleportTo(dev.getX() + 2, dev.getY(), dev.getZ());
        try {
            Player copy = (Player) Minecraft.getInstance().level.getEntity(eve.getId());
            // Before any ring event the copy has no pose, so the later assertNotNull shows the
            // ring event created it.
            assertTrue(copy instanceof RemotePlayer && BearerPose.of(copy) == null);
            Game.type("/createlanterns spectrum Eve green 300");
            // Later typed commands act as Eve until finally switches back to Dev.
            Game.type("as Eve");
            Game.type("hold createlanterns:power_ring");
            String out = Game.type("use");
            // The use output must log the ring event payload going to Dev's client, not only to
            // Eve's.
            assertTrue(out.contains("Dev <- createlanterns:ring_event"), out);
            assertTrue(copy.getData(GLAttachments.RING).isWorn());
            assertNotNull(BearerPose.of(copy));
        } finally {
            RingService.strip(eve);
            Game.type("as Dev");
        }
    }
}
