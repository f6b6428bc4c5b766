/*
 * Checks that killing a wither, for a player with a green score of 300 and with moments held
 * certain, sends a green seeker at once. The green call time must equal the current game time.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.priteto.createlanterns.Game;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class MomentTest {

    @Test
    void slayingAWitherCallsGreenAtOnce() {
        ServerPlayer slayer = Game.player("Witherbane");
        slayer.moveTo(1500, 65, 0);
        Calling.ledger(slayer).set("green", 300f);
        Calling.holdMomentsCertain(true);
        Game.type("as Witherbane");
        try {
            Game.type("summon wither");
            Game.type("attack wither 1000");
            RingSeeker seeker = Calling.findSeeker(slayer);
            assertNotNull(seeker);
            seeker.discard();
            assertEquals("green", seeker.band().name());
            // No tick runs between the attack and this read, so the call must have happened during
            // the kill itself.
            assertEquals(slayer.level().getGameTime(), Calling.ledger(slayer).calledAt("green"));
        } finally {
            Calling.holdMomentsCertain(false);
            Game.type("as Dev");
        }
    }
}
