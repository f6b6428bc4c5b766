package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The guide, opened by reading the book of Oa on the client, and leafed through with its keys. */
class GuideScreenTest {

    @Test
    void readingTheBookOpensTheGuideAndTheArrowKeysTurnItsSpreads() {
        Game.type("tick 1");
        Minecraft mc = Minecraft.getInstance();
        try {
            ItemStack book = new ItemStack(GLItems.BOOK_OF_OA.get());
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, book);
            book.use(mc.level, mc.player, InteractionHand.MAIN_HAND);
            GuideScreen guide = assertInstanceOf(GuideScreen.class, mc.screen);
            assertTrue(guide.spreads() > 1);
            assertEquals(0, guide.spread());
            assertTrue(guide.keyPressed(262, 0, 0));
            assertEquals(1, guide.spread());
            guide.keyPressed(256, 0, 0);
            assertNull(mc.screen);
        } finally {
            mc.setScreen(null);
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
