package io.github.priteto.createlanterns.feedback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.priteto.createlanterns.Game;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class FeedbackWithheldTest {

    @Test
    void feedbackDoesNotStartAndNoConsentScreenIsShown() {
        Game.server();
        Feedback.start("test", FMLPaths.GAMEDIR.get(), FMLPaths.CONFIGDIR.get());
        assertNull(Feedback.get());
        assertFalse(Files.exists(FMLPaths.CONFIGDIR.get().resolve("createlanterns").resolve(Feedback.CHOICES_FILE)));

        Minecraft mc = Minecraft.getInstance();
        try {
            mc.setScreen(new TitleScreen());
            assertInstanceOf(TitleScreen.class, mc.screen);
        } finally {
            mc.setScreen(null);
        }
    }
}
