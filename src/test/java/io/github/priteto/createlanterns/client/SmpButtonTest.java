/*
 * Opens a real TitleScreen and finds its widgets by label. It checks that the join button sits in
 * the singleplayer column between singleplayer and multiplayer, is inactive, and leaves the layout
 * one TitleStyle will style. A second test checks the styled colours built from the green and gold
 * palettes.
 */
package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.title.FancyTitle;
import io.github.priteto.createlanterns.client.title.TitleStyle;
import io.github.priteto.createlanterns.client.title.TitleWidgets;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

/** The title screen as the game lays it out, and the "Join The SMP" button the client start puts in its column. */
class SmpButtonTest {

    @Test
    void theJoinButtonGoesInUnderSingleplayerAndTheTitleIsStyled() {
        Game.type("tick 1");
        Minecraft mc = Minecraft.getInstance();
        try {
            TitleScreen title = new TitleScreen();
            mc.setScreen(title);
            // The screen's children are copied, then narrowed to widgets, so lookup by label works
            // on a fixed list.
            List<AbstractWidget> widgets = TitleWidgets.widgets(List.copyOf(title.children()));
            AbstractWidget single = TitleWidgets.named(widgets, "menu.singleplayer");
            AbstractWidget join = TitleWidgets.named(widgets, SmpButton.LABEL);
            AbstractWidget multi = TitleWidgets.named(widgets, "menu.multiplayer");
            // Same x and width as singleplayer, and a y strictly between singleplayer and
            // multiplayer, puts the button in that column.
            assertEquals(single.getX(), join.getX());
            assertEquals(single.getWidth(), join.getWidth());
            assertTrue(single.getY() < join.getY() && join.getY() < multi.getY(), single.getY() + " " + join.getY() + " " + multi.getY());
            // In this setup the join button is present but not clickable.
            assertFalse(join.active);
            // The styled title takes this layout, the join button with it, as one it may style.
            assertEquals(TitleStyle.Reason.STYLED, TitleStyle.decide(FancyTitle.conditions(title), title.width, FancyTitle.seen(title)));
        } finally {
            // Clearing the screen keeps the title screen from carrying into later tests.
            mc.setScreen(null);
        }
    }

    @Test
    void theStyledLabelsShareTheFooterTextAndTheLinkIsGoldsHotTone() {
        Spectrum.Palette gold = GLRegistries.GOLD.get().palette();
        // Green is passed as the first palette and gold as the second.
        TitleStyle.Colours look = TitleStyle.colours(GLRegistries.GREEN.get().palette(), gold);
        // The plain label uses the footer colour, while the hovered label and the link both take
        // gold's hot tone.
        assertEquals(look.footer(), look.label());
        assertEquals(gold.hot(), look.labelHovered());
        assertEquals(gold.hot(), look.link());
    }
}
