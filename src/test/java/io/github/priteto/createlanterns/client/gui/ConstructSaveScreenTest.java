package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.network.ConstructPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The naming screen for a finished design, driven through its input methods as the player types and clicks. */
class ConstructSaveScreenTest {

    @Test
    void aTypedNameACaughtKeyAndEnterFinishTheDesignAndBindTheSummonKey() throws Exception {
        Game.type("tick 1");
        Minecraft mc = Minecraft.getInstance();
        var before = GLKeys.SUMMON[0].getKey();
        var beforeModifier = GLKeys.SUMMON[0].getKeyModifier();
        try {
            ConstructSaveScreen screen = ConstructSaveScreen.forFinishedDesign(0);
            mc.setScreen(screen);
            for (char c : "Bow".toCharArray()) screen.charTyped(c, 0);
            double[] key = screen.findWidgetCentre("key");
            Game.frame(key[0], key[1]);
            assertTrue(screen.mouseClicked(key[0], key[1], 0));
            assertTrue(screen.keyPressed(GLFW.GLFW_KEY_J, 0, 0));

            List<CustomPacketPayload> sent = Game.clientSends(() -> screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
            assertEquals(List.of(ConstructPayload.finish("Bow", screen.chosenKey())), sent);
            assertNull(mc.screen);
            Path file = FMLPaths.CONFIGDIR.get().resolve("createlanterns/summon-keys.properties");
            assertTrue(Files.readString(file).contains(screen.chosenKey() + "=NONE+key.keyboard.j"), Files.readString(file));
        } finally {
            mc.setScreen(null);
            GLKeys.SUMMON[0].setKeyModifierAndCode(beforeModifier, before);
            GLKeys.saveSummonKeys();
        }
    }
}
