/*
 * Checks passing a called green ring from one player to another in three ways: the receiver
 * refuses it by sneaking, the holder hands it over in person, or no one answers before the offer
 * runs out. ringFor prepares each pair on a fresh spot and leaves the sender as the acting player.
 * leave removes any seeker that came for the receiver, and each test ends by switching the actor
 * back to Dev.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

class MantleTest {

    /**
     * Static and shared by every test of the class, so each ringFor call moves a new pair 100
     * blocks further along x (400, 500, ...) whatever order the tests run in.
     */
    private static int away = 300;

    /** The sender's ring, called and taken; the receiver worthy of it; both away from the others. */
    private static Item ringFor(String sender, String receiver) {
        away += 100;
        Game.player(sender).moveTo(away, 65, 0);
        Game.player(receiver).moveTo(away, 65, 2);
        Calling.ledger(Game.player(receiver)).set("green", 300f);
        Game.type("as Dev");
        Game.type("/createlanterns call " + sender + " green");
        Game.type("as " + sender);
        Game.type("useat ring_seeker");
        return Calling.ring(GLRegistries.GREEN.get());
    }

    private static void leave(String receiver) {
        RingSeeker seeker = Calling.findSeeker(Game.player(receiver));
        // Nothing is discarded when no seeker came.
        if (seeker != null) seeker.discard();
    }

    @Test
    void aRingSentByCommandIsRefusedAndComesBack() {
        Item green = ringFor("Giver", "Getter");
        try {
            // Typed while the sender is still the actor, as ringFor left it.
            String out = Game.type("/createlanterns mantle Getter");
            assertTrue(out.contains("[Giver] chat: Your Green ring is on its way to Getter."), out);
            assertTrue(out.contains("[Getter] chat: Giver is sending you their Green ring."), out);
            Game.type("as Getter");
            // Sneaking while using the seeker is what turns the ring away here.
            Game.type("sneak on");
            out = Game.type("useat ring_seeker");
            assertTrue(out.contains("[Giver] chat: Your Green ring comes back: Getter turned it away."), out);
            assertTrue(Game.player("Giver").getInventory().contains(stack -> stack.is(green)));
        } finally {
            leave("Getter");
            // Still typed as Getter, so sneaking is switched off for the player who turned it on.
            Game.type("sneak off");
            Game.type("as Dev");
        }
    }

    @Test
    void aRingHandedOverTwiceIsTaken() {
        Item green = ringFor("Hander", "Holder");
        ServerPlayer hander = Game.player("Hander");
        try {
            // The worn ring is taken off and put in the main hand, so using it on Holder offers it
            // directly.
            hander.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, RingService.pullOff(hander));
            Game.type("useat Holder");
            // Only the second use on Holder sends the ring, so the message is checked on that one.
            String out = Game.type("useat Holder");
            assertTrue(out.contains("[Hander] chat: Your Green ring is on its way to Holder."), out);
            Game.type("as Holder");
            out = Game.type("useat ring_seeker");
            assertTrue(out.contains("[Hander] chat: Holder took your Green ring"), out);
            assertSame(green, RingService.worn(Game.player("Holder")).ring().getItem());
        } finally {
            leave("Holder");
            Game.type("as Dev");
        }
    }

    @Test
    void anUnansweredRingTimesOutAndReturns() {
        Item green = ringFor("Waiter", "Dozer");
        // The offer window drops to 5 seconds, and the old value is kept for finally. 200 ticks is
        // 10 seconds at 20 ticks per second, well past it.
        int offer = Game.setting("calling.offerSeconds", 5);
        try {
            Game.type("/createlanterns mantle Dozer");
            String out = Game.type("tick 200");
            assertTrue(out.contains("[Waiter] chat: Your Green ring comes back: Dozer did not answer."), out);
            assertTrue(Game.player("Waiter").getInventory().contains(stack -> stack.is(green)), out);
        } finally {
            Game.setting("calling.offerSeconds", offer);
            leave("Dozer");
            Game.type("as Dev");
        }
    }
}
