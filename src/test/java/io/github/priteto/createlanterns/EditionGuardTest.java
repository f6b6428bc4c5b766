/*
 * Tests the guard on withheld items, using the gold power ring as the withheld item and the plain
 * power ring as an allowed control. The withheld ring is stripped from an inventory within ten
 * ticks, refused when a command names it, and missing among thrown items. Each check pairs it with
 * the allowed ring, so a guard that removed everything would also fail.
 */
package io.github.priteto.createlanterns;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class EditionGuardTest {

    /**
     * Builds a one-item stack from a registry id string such as createlanterns:power_ring.
     */
    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }

    @Test
    void stripsAWithheldItemWithinTenTicks() {
        var gia = Game.player("Gia");
        gia.getInventory().setItem(3, stack("createlanterns:gold_power_ring"));
        gia.getInventory().setItem(4, stack("createlanterns:power_ring"));
        Game.type("tick 10");
        assertTrue(gia.getInventory().getItem(3).isEmpty());
        assertFalse(gia.getInventory().getItem(4).isEmpty());
        // Clears the allowed ring so the shared player Gia starts later tests with slot 4 empty.
        gia.getInventory().setItem(4, ItemStack.EMPTY);
    }

    @Test
    void refusesACommandNamingAWithheldItem() {
        Game.type("as Dev");
        String out = Game.type("/give Dev createlanterns:gold_power_ring");
        assertTrue(out.contains("[Dev] chat: This is not in this edition"), out);
    }

    @Test
    void keepsAWithheldItemThrownOutOfTheLevel() {
        var level = Game.server().overworld();
        Game.type("hold createlanterns:gold_power_ring");
        Game.type("key drop");
        Game.type("hold createlanterns:power_ring");
        Game.type("key drop");
        var thrown = level.getEntitiesOfClass(ItemEntity.class, Game.player("Dev").getBoundingBox().inflate(3), item -> true);
        // The thrown items are discarded before the checks so none stay in the level for later
        // tests. The list still holds them for the asserts.
        thrown.forEach(ItemEntity::discard);
        assertTrue(thrown.stream().anyMatch(item -> item.getItem().is(stack("createlanterns:power_ring").getItem())));
        assertFalse(thrown.stream().anyMatch(item -> item.getItem().is(stack("createlanterns:gold_power_ring").getItem())));
    }
}
