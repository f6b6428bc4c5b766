/*
 * Tests the config command through typed lines on the shared game. An operator is told every
 * setting is at its default until one is flipped. A player who is no operator gets a chat reply
 * but no listing.
 */
package io.github.priteto.createlanterns;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class ConfigCommandTest {

    @Test
    void listsTheServerSettingsThatDifferFromTheirDefaults() {
        Game.type("as Dev");
        assertTrue(Game.type("/createlanterns config").contains("[Dev] chat: Every setting is at its default"));
        // The old value is kept so the finally block can restore it. Left flipped, it would show
        // up in every later listing.
        boolean before = GLConfig.SERVER.enforceBond.get();
        GLConfig.SERVER.enforceBond.set(!before);
        try {
            String out = Game.type("/createlanterns config");
            assertTrue(out.contains("enforceBond"), out);
        } finally {
            GLConfig.SERVER.enforceBond.set(before);
        }
    }

    @Test
    void refusesAPlayerWhoIsNoOperator() {
        Game.player("Bob");
        Game.type("as Bob");
        try {
            String out = Game.type("/createlanterns config");
            assertFalse(out.contains("Every setting is at its default"), out);
            assertTrue(out.contains("[Bob] chat:"), out);
        } finally {
            Game.type("as Dev");
        }
    }
}
