package io.github.priteto.createlanterns.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.gui.GuideScreen;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.EventHooks;

import org.junit.jupiter.api.Test;

class GuideGiftTest {

    private static int books(ServerPlayer player) {
        int books = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(GLItems.BOOK_OF_OA.get())) books += player.getInventory().getItem(slot).getCount();
        return books;
    }

    @Test
    void theGuideIsGivenOnceAtTheFirstLoginAndOnlyWhenTheSettingSaysSo() {
        ServerPlayer bookworm = Game.player("Bookworm");
        assertEquals(1, books(bookworm));
        EventHooks.firePlayerLoggedIn(bookworm);
        assertEquals(1, books(bookworm));

        Boolean was = Game.setting("giveGuide", false);
        try {
            assertEquals(0, books(Game.player("Unread")));
        } finally {
            Game.setting("giveGuide", was);
        }
    }

    @Test
    void readingTheGuideOpensTheGuideScreenOnTheClient() {
        Minecraft mc = Minecraft.getInstance();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GLItems.BOOK_OF_OA.get()));
        try {
            mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
            assertInstanceOf(GuideScreen.class, mc.screen);
        } finally {
            mc.setScreen(null);
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
