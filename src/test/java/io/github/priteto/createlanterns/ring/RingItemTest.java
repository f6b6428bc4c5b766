package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.calling.RingsInTransit;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ring as an item: how it reads, its charge bar, a dropped ring finding its way home, a shown copy settling. */
class RingItemTest {

    private ServerPlayer dev;

    @BeforeEach
    void stage() {
        dev = Stage.set();
    }

    @AfterEach
    void clear() {
        Stage.strike();
    }

    /** Name, tooltip (corps, bond, charge) and the bar of a half-charged ring. */
    @Test
    void aRingReadsItsCorpsBondAndCharge() {
        ItemStack ring = Stage.ring("green");
        assertTrue(String.join("\n", tooltip(ring)).contains("Unbound. It chooses its own bearer."));
        assertFalse(ring.isBarVisible());

        RingItem.setStoredCharge(ring, RingItem.capacity(ring) / 2);
        assertTrue(ring.isBarVisible());
        assertEquals(7, ring.getBarWidth());
        String lines = String.join("\n", tooltip(ring));
        assertTrue(lines.startsWith("Green Power Ring"), lines);
        assertTrue(lines.contains("Charge: 50%"), lines);

        Stage.wear("green");
        ItemStack bound = RingService.pullOff(dev);
        assertTrue(String.join("\n", tooltip(bound)).contains("Bearer: Dev"));
    }

    /** A bound ring in the inventory of a bearer who dies falls with the rest, then lifts and flies home to them once back. */
    @Test
    void aBoundRingDroppedAtDeathHomesToItsBearer() {
        Stage.wear("blue");
        dev.getInventory().add(RingService.pullOff(dev));
        Game.type("fall 1000");
        assertFalse(dev.isAlive());
        assertEquals(1, dev.level().getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(2), i -> i.getItem().getItem() instanceof RingItem).size());
        Game.type("respawn");
        ServerPlayer back = Game.player("Dev");
        Game.type("tick 25");
        assertEquals(1, RingsInTransit.get(Game.server()).all().size());
        for (int i = 0; i < 30 && !RingsInTransit.get(Game.server()).all().isEmpty(); i++) Game.type("tick 20");
        assertEquals(0, RingsInTransit.get(Game.server()).all().size());
        assertTrue(RingService.worn(back) != null || back.getInventory().items.stream().anyMatch(s -> s.getItem() instanceof RingItem),
                "the ring is back with Dev");
    }

    /** A bound ring its bearer throws away lifts and flies home to them. */
    @Test
    void aBoundRingThrownByItsBearerFliesHome() {
        Stage.wear("blue");
        dev.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, RingService.pullOff(dev));
        Game.type("key drop");
        assertTrue(dev.getMainHandItem().isEmpty());
        for (int i = 0; i < 30 && RingService.worn(dev) == null && dev.getInventory().items.stream().noneMatch(s -> s.getItem() instanceof RingItem); i++) {
            Game.type("tick 20");
        }
        assertTrue(RingService.worn(dev) != null || dev.getInventory().items.stream().anyMatch(s -> s.getItem() instanceof RingItem), "the ring is back with Dev");
    }

    /** The show copy of a worn ring, once in the inventory, becomes the real ring taken off the hand; a red ring stays on. */
    @Test
    void aShownCopySettlesIntoTheRealRing() {
        RingState state = Stage.wear("red");
        dev.getInventory().items.set(5, ShownRings.toShow(state.ring()));
        Game.type("tick 1");
        assertTrue(dev.getInventory().items.get(5).isEmpty());
        assertNotNull(RingService.worn(dev));

        state = Stage.wear("blue");
        dev.getInventory().items.set(5, ShownRings.toShow(state.ring()));
        Game.type("tick 1");
        ItemStack settled = dev.getInventory().items.get(5);
        assertFalse(ShownRings.shown(settled));
        assertTrue(settled.getItem() instanceof RingItem);
        assertNull(RingService.worn(dev));

        // A copy dropped with no worn ring behind it never becomes an item.
        ItemStack copy = ShownRings.toShow(settled);
        ItemEntity item = new ItemEntity(dev.level(), dev.getX(), dev.getY(), dev.getZ(), copy);
        dev.level().addFreshEntity(item);
        assertNotNull(item);
        assertFalse(dev.level().getEntities(null, dev.getBoundingBox().inflate(4)).contains(item));
    }

    private List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, dev, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }
}
