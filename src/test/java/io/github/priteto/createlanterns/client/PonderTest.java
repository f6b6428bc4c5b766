package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import org.junit.jupiter.api.Test;

/** Ponder opened on the mod's items plays the scenes the client start registered: weapon, power and beams meeting, and the glove. */
class PonderTest {

    @Test
    void theRifleAndGloveScenesPlayAndAnItemWithoutScenesSaysSo() {
        assertEquals(3, Game.type("ponder createlanterns:laser_rifle").split("\\[ponder] ", -1).length - 1);
        assertEquals(1, Game.type("ponder createlanterns:boxing_glove").split("\\[ponder] ", -1).length - 1);
        assertTrue(Game.type("ponder createlanterns:power_ring").contains("ponder: no scenes for createlanterns:power_ring"));
    }
}
