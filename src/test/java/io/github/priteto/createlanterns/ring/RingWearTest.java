/*
 * Checks how a ring comes to be worn and how it changes hands. Rings go on by using them or
 * through the ring slot of the inventory menu, and come off the same way. An unworthy wearer sends
 * the ring flying off as a RingSeeker entity. Two sneak-uses of a bound ring release its bond, and
 * two uses on another player send it to them. Each test makes its player with Game.player or
 * Wearers.wearing, marks them worthy where needed, and uses Wearers.events to check the exact
 * events each action fires. Every test tidies its players in a finally.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.calling.RingSeeker;
import io.github.priteto.createlanterns.calling.RingsInTransit;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Wearing a ring (its use and the ring slots), releasing its bond, handing it over. */
class RingWearTest {

    @Test
    void usingARingPutsItOnBondedLitAndSyncedToTheClient() {
        ServerPlayer dev = Game.player("Dev");
        // Only a player marked worthy can bind the ring; the unworthy test leaves this call out.
        Wearers.worthy(dev);
        Game.type("as Dev");
        Game.type("hold createlanterns:power_ring");
        try {
            // The use has to both succeed and fire BIND as its only event.
            List<RingEventType> events = Wearers.events(dev, () -> assertTrue(Game.type("use").contains("use: SUCCESS")));
            assertEquals(List.of(RingEventType.BIND), events);
            RingState state = RingService.worn(dev);
            assertNotNull(state);
            assertTrue(RingItem.bond(state.ring()).isBearer(dev));
            // The ring leaves the hand when it is put on.
            assertTrue(dev.getMainHandItem().isEmpty());
            Game.type("tick 1");
            assertEquals(RingPower.ACTIVATING, state.power());
            // The client's own player is read in the same process, to show the worn state reached
            // it.
            RingState mirrored = Minecraft.getInstance().player.getExistingDataOrNull(GLAttachments.RING);
            assertTrue(mirrored != null && mirrored.isWorn(), "the client's player wears it too");
        } finally {
            Wearers.tidy(dev);
        }
    }

    @Test
    void theRingSlotsTakeARingFromTheInventoryAndGiveItBack() {
        ServerPlayer player = Game.player("Slotted");
        Wearers.worthy(player);
        try {
            player.getInventory().setItem(9, new ItemStack(GLItems.POWER_RING.get()));
            // A negative index means the inventory menu has no ring slot.
            int ring = RingSlot.indexIn(player.inventoryMenu);
            assertTrue(ring >= 0, "the inventory menu has a ring slot");
            // Shift-click from the inventory's first row (menu index 9), then out of the ring slot.
            player.inventoryMenu.quickMoveStack(player, 9);
            assertNotNull(RingService.worn(player));
            assertTrue(player.getInventory().getItem(9).isEmpty());
            // Shift-clicking out of the ring slot takes the ring off, firing REMOVE.
            assertEquals(List.of(RingEventType.REMOVE), Wearers.events(player, () -> player.inventoryMenu.quickMoveStack(player, ring)));
            assertNull(RingService.worn(player));
            // The ring comes back to the inventory still bound.
            assertTrue(player.getInventory().contains(s -> s.getItem() instanceof RingItem && RingItem.bond(s) != null));
        } finally {
            Wearers.tidy(player);
        }
    }

    @Test
    void anUnworthyWearerSeesTheRingFlyOff() {
        ServerPlayer player = Game.player("Unfit");
        Game.type("as Unfit");
        Game.type("hold createlanterns:power_ring");
        // The test remembers whether any rings were in transit before it ran, so its cleanup only
        // clears the list when the list was empty to start with.
        boolean noneLoose = RingsInTransit.get(Game.server()).all().isEmpty();
        try {
            assertEquals(List.of(RingEventType.UNWORTHY), Wearers.events(player, () -> Game.type("use")));
            assertNull(RingService.worn(player));
            assertTrue(player.getMainHandItem().isEmpty());
            // A RingSeeker entity within 8 blocks is the ring flying off.
            assertFalse(player.serverLevel().getEntitiesOfClass(RingSeeker.class, player.getBoundingBox().inflate(8), e -> true).isEmpty());
        } finally {
            // Seekers are cleared over a wider 64 blocks, in case one has flown beyond the check's
            // range.
            player.serverLevel().getEntitiesOfClass(RingSeeker.class, player.getBoundingBox().inflate(64), e -> true).forEach(e -> e.discard());
            if (noneLoose) RingsInTransit.get(Game.server()).clear();
            Wearers.tidy(player);
        }
    }

    @Test
    void sneakUsingABoundRingTwiceReleasesItsBond() {
        ServerPlayer player = Wearers.wearing("Releaser");
        Game.type("as Releaser");
        // A second ring put on hands the first, bound, back to the hand.
        Game.type("hold createlanterns:power_ring");
        Game.type("use");
        try {
            // The ring handed back to the hand is still bound.
            assertNotNull(RingItem.bond(player.getMainHandItem()));
            Game.type("sneak on");
            // The first sneak-use only asks for another use, and the bond stays.
            assertEquals(List.of(RingEventType.ASK_AGAIN), Wearers.events(player, () -> Game.type("use")));
            assertNotNull(RingItem.bond(player.getMainHandItem()));
            // The second sneak-use releases the bond.
            assertEquals(List.of(RingEventType.RELEASED), Wearers.events(player, () -> Game.type("use")));
            assertNull(RingItem.bond(player.getMainHandItem()));
        } finally {
            Wearers.tidy(player);
        }
    }

    @Test
    void usingABoundRingOnAPlayerTwiceSendsItToThemAndTheyTakeIt() {
        ServerPlayer giver = Wearers.wearing("Bestower");
        ServerPlayer taker = Game.player("Accepter");
        Wearers.worthy(taker);
        Game.type("as Bestower");
        Game.type("hold createlanterns:power_ring");
        Game.type("use");
        try {
            // The first use on the other player only asks for another use.
            assertEquals(List.of(RingEventType.ASK_AGAIN), Wearers.events(giver, () -> Game.type("useat Accepter")));
            // The second use sends the ring, and the console output shows a chat message to the
            // taker.
            String out = Game.type("useat Accepter");
            assertTrue(out.contains("[Accepter] chat:"), out);
            assertTrue(giver.getMainHandItem().isEmpty(), "the ring left the giver's hand");
            // This ticks in steps of 10, up to 200 ticks in all, until the output shows the offer
            // reaching the taker.
            for (int i = 0; i < 20 && !Game.type("tick 10").contains("Will you take it?"); i++) { }
            Game.type("as Accepter");
            // The taker accepts by using the ring_seeker entity, and the giver is sent a chat
            // message.
            assertTrue(Game.type("useat ring_seeker").contains("[Bestower] chat:"));
            // After taking it, the taker wears the ring and is bound to it as bearer.
            assertTrue(RingItem.bond(RingService.worn(taker).ring()).isBearer(taker));
        } finally {
            Wearers.tidy(giver);
            Wearers.tidy(taker);
        }
    }
}
