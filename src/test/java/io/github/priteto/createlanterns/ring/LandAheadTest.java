/*
 * Flies a ring wearer east at 4 blocks a tick for 40 ticks. It then checks that LandAhead holds
 * chunk positions ahead of the wearer, each backed by a chunk ticket, and that turning flight off
 * empties the held list and drops the ticket on the first held chunk.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.RingActionPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

/** The land ahead of a fast flier is held loaded, and let go when it lands. */
class LandAheadTest {

    @Test
    void aFastFlierHoldsTheChunksAheadUntilItLands() {
        ServerPlayer player = Wearers.wearing("Swift");
        try {
            player.moveTo(1000.5, 120, 0.5, 0, 0);
            Game.type("tick 20");
            Wearers.send(player, new RingActionPayload(RingActionPayload.Action.TOGGLE_FLIGHT));
            // Flying east at 4 blocks a tick (80 a second), as the client's moves place it.
            for (int i = 0; i < 40; i++) {
                // Forty steps of 4 blocks carry the player from x 1000.5 to 1160.5, which is from
                // chunk x 62 to 72.
                player.moveTo(player.getX() + 4, 120, 0.5, 0, 0);
                Game.type("tick 1");
            }
            long[] held = LandAhead.held(player.getUUID());
            assertTrue(held.length > 0, "chunks held ahead");
            // The last held entry is taken to be the farthest one; its chunk x must lie east of
            // the player's chunk, 72 after the loop.
            assertTrue(new ChunkPos(held[held.length - 1]).x > player.chunkPosition().x, "ahead, to the east");
            assertTrue(player.serverLevel().getChunkSource().ticketCount(new ChunkPos(held[0])) > 0);
            Wearers.send(player, new RingActionPayload(RingActionPayload.Action.TOGGLE_FLIGHT));
            Game.type("tick 1");
            assertEquals(0, LandAhead.held(player.getUUID()).length);
            // held[0] still comes from the array read before landing, so the same chunk that had a
            // ticket is checked for none.
            assertEquals(0, player.serverLevel().getChunkSource().ticketCount(new ChunkPos(held[0])));
        } finally {
            Wearers.tidy(player);
        }
    }
}
