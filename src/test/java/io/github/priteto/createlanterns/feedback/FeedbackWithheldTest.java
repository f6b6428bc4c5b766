/*
 * Checks that Feedback.start leaves Feedback.get() null and writes no choices file under the
 * createlanterns config folder. It also checks that the title screen opens with its Singleplayer
 * frame and with no consent prompt or report button.
 */
package io.github.priteto.createlanterns.feedback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import java.nio.file.Files;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class FeedbackWithheldTest {

    @Test
    void feedbackDoesNotStartAndNoConsentScreenIsShown() {
        Game.server();
        Feedback.start("test", FMLPaths.GAMEDIR.get(), FMLPaths.CONFIGDIR.get());
        assertNull(Feedback.get());
        assertFalse(Files.exists(FMLPaths.CONFIGDIR.get().resolve("createlanterns").resolve(Feedback.CHOICES_FILE)));

        // The title screen opens as itself: no consent screen takes its place, no report button is added.
        String title = Game.type("title");
        assertTrue(title.contains("[frame] Singleplayer") && !title.contains("Send feedback?") && !title.contains("Report a Bug"), title);
    }
}
