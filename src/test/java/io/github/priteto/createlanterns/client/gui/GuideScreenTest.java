/*
 * Has Dev hold and use the book through typed commands, then checks that a GuideScreen opens on
 * its first spread, that the right arrow turns one spread on and that escape closes it. The
 * finally block clears the screen, empties the main hand and ticks, so later tests find a bare
 * client even when an assertion fails.
 */
package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The guide, opened by reading the book of Oa, and leafed through with its keys. */
class GuideScreenTest {

    @Test
    void readingTheBookOpensTheGuideAndTheArrowKeysTurnItsSpreads() {
        Game.type("hold createlanterns:book_of_oa");
        Minecraft mc = Minecraft.getInstance();
        try {
            Game.type("use");
            GuideScreen guide = assertInstanceOf(GuideScreen.class, mc.screen);
            // More than one spread is needed, or pressing right would have no spread to turn to.
            assertTrue(guide.spreads() > 1);
            assertEquals(0, guide.spread());
            Game.type("press right");
            assertEquals(1, guide.spread());
            Game.type("press escape");
            assertNull(mc.screen);
        } finally {
            mc.setScreen(null);
            Game.player("Dev").setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Game.type("tick 1");
        }
    }
}
