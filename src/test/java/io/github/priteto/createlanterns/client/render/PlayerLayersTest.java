/*
 * Reads the private layers list of each player renderer in the skin map by reflection, once for
 * each PlayerSkin.Model. It compares the whole list, by simple class names, to the four expected
 * layers in order. The model name labels any failing assertion, so a mismatch shows which renderer
 * was wrong.
 */
package io.github.priteto.createlanterns.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.priteto.createlanterns.Game;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;

import org.junit.jupiter.api.Test;

/** The layers the client adds to both player renderers when the game makes its entity renderers. */
class PlayerLayersTest {

    @Test
    void bothPlayerRenderersGetTheSuitRingHelmetAndShoulderLaserLayers() throws Exception {
        Game.type("tick 1");
        var layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getSkinMap().get(model);
            List<String> added = ((List<?>) layers.get(renderer)).stream().map(layer -> layer.getClass().getSimpleName()).toList();
            assertEquals(List.of("SuitLayer", "RingLayer", "DiveHelmetLayer", "ShoulderLaserLayer"), added, model.name());
        }
    }
}
