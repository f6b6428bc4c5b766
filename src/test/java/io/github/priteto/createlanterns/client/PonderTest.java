package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.registration.StoryBoardEntry;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.registration.PonderSceneRegistry;

import org.junit.jupiter.api.Test;

/** The ponder scenes the client start registers: weapon, glove and beams meeting, each built as Ponder shows it. */
class PonderTest {

    @Test
    void theWeaponGloveAndCombineScenesAreRegisteredAndBuild() {
        Game.type("tick 1");
        PonderSceneRegistry scenes = PonderIndex.getSceneAccess();
        // rifle, power and the beams meeting for the rifle; the glove scene for the glove.
        assertEquals(3, scenes.get(GLItems.LASER_RIFLE.getId()).size());
        assertEquals(2, scenes.get(GLItems.LASER_CELL.getId()).size());
        assertEquals(1, scenes.get(GLItems.BOXING_GLOVE.getId()).size());
        for (StoryBoardEntry entry : scenes.get(GLItems.LASER_RIFLE.getId())) {
            PonderSceneRegistry.build(entry, new PonderLevel(Game.server().registryAccess()));
        }
        PonderSceneRegistry.build(scenes.get(GLItems.BOXING_GLOVE.getId()).getFirst(), new PonderLevel(Game.server().registryAccess()));
    }
}
