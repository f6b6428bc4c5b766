/*
 * Checks that the common, client and server config files hold their defaults. It then edits
 * enforceBond in the server file and ticks once, to see the value reloaded and a server_settings
 * payload sent to Kai but not to Dev. The finally block writes the original text back and ticks,
 * and the last assertion confirms the setting is true again.
 */
package io.github.priteto.createlanterns.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.GLConfig;

import java.nio.file.Files;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ConfigFilesTest {

    @Test
    void filesHoldTheDefaultsAndAnEditedServerFileIsReadBackAndSentToPlayers() throws Exception {
        // Joins Kai so the reload has a second player, whose payload line the output is searched
        // for.
        Game.player("Kai");
        var dir = FMLPaths.CONFIGDIR.get();
        assertTrue(Files.readString(dir.resolve("createlanterns-common.toml")).contains("craftingTableLanterns = true"));
        assertTrue(Files.exists(dir.resolve("createlanterns-client.toml")));
        var server = dir.resolve("createlanterns-server.toml");
        String before = Files.readString(server);
        assertTrue(before.contains("enforceBond = true"));
        try {
            Files.writeString(server, before.replace("enforceBond = true", "enforceBond = false"));
            String out = Game.type("tick 1");
            assertFalse(GLConfig.SERVER.enforceBond());
            assertTrue(out.contains("[payload] Kai <- createlanterns:server_settings"), out);
            assertFalse(out.contains("[payload] Dev <- createlanterns:server_settings"), out);
        } finally {
            Files.writeString(server, before);
            Game.type("tick 1");
        }
        assertTrue(GLConfig.SERVER.enforceBond());
    }
}
