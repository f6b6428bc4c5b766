package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.compat.Curios;
import io.github.priteto.createlanterns.compat.DistantHorizons;
import io.github.priteto.createlanterns.compat.LetItWalk;
import io.github.priteto.createlanterns.ring.RingSlot;

import org.junit.jupiter.api.Test;

/** The crossings into mods that are not here stay shut. */
class OptionalCrossingsTest {

    @Test
    void absentModsLeaveTheirCrossingsShut() {
        assertFalse(Cosmonautics.installed() || Curios.installed() || DistantHorizons.installed() || LetItWalk.installed());
        assertFalse(Crossings.carries());
        // Without Curios the ring keeps its own two inventory slots.
        assertTrue(RingSlot.indexIn(Game.player("Dev").inventoryMenu) >= 0);
    }
}
