/*
 * Has Dev summon the pillar blueprint from slot 0 with the wheel. It checks that the tick sends a
 * constructs payload, and that the client's ClientConstructs copy holds the build with Dev as
 * owner under the blueprint's name. It also checks that the server-side payload lists Dev's will.
 * Using the slot again dismisses the build, and after the wait the client entry is gone.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The client's copy of the constructs in its dimension, their names and their owners' wills. */
class ConstructSyncTest {

    @Test
    void theClientSeesAConstructComeNamedAndGo() {
        ServerPlayer owner = Bearers.dev(7000);
        try {
            RingService.profile(owner).setBlueprint(0, Optional.of(DesignTest.pillar()));
            String sent = Bearers.wheel(0);
            assertTrue(sent.contains("[payload] Dev <- createlanterns:constructs"), sent);
            UUID built = ConstructService.activeConstruct(owner, 0).orElseThrow();
            ConstructsPayload.Entry seen = ClientConstructs.entry(built);
            assertNotNull(seen);
            assertEquals(owner.getUUID(), seen.owner());
            assertEquals("Pillar", seen.name());
            assertTrue(ConstructSync.payload(owner.serverLevel()).wills().stream().anyMatch(will -> will.owner().equals(owner.getUUID())));

            Bearers.wheel(0);
            // The wait is lightTicks(2) plus two ticks, enough for the dismissed build to leave
            // the client's copy.
            Game.type("tick " + (SableConstructs.lightTicks(2) + 2));
            assertNull(ClientConstructs.entry(built));
        } finally {
            RingService.profile(owner).setBlueprint(0, Optional.empty());
            Bearers.tidy(owner);
        }
    }
}
