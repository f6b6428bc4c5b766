/*
 * Checks that the Book of Oa is given at a player's first login and not again when that player
 * leaves and comes back. The player's saved hand item must also return. With the giveGuide setting
 * off, a new player gets no book; the setting's old value is restored afterwards.
 */
package io.github.priteto.createlanterns.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class GuideGiftTest {

    /**
     * Adds up the stack counts of Book of Oa items over every inventory slot. The result is 0 when
     * there are none, and a stack of two counts as 2.
     */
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
        // The book put away for glass, the player leaves and comes back: the glass is read back, no second book given.
        Game.type("as Bookworm");
        // Holding glass puts it in the main hand, where the book was, so the rejoined player can
        // be checked both for no new book and for the glass being kept.
        Game.type("hold minecraft:glass");
        Game.type("leave");
        ServerPlayer back = Game.player("Bookworm");
        assertEquals(0, books(back));
        assertTrue(back.getMainHandItem().is(net.minecraft.world.item.Items.GLASS));

        // A name never seen before, "Unread", has its first login while the setting is off, so the
        // test checks the setting and not the once-only rule.
        Boolean was = Game.setting("giveGuide", false);
        try {
            assertEquals(0, books(Game.player("Unread")));
        } finally {
            Game.setting("giveGuide", was);
        }
    }
}
