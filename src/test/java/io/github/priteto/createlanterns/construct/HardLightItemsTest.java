/*
 * Checks the hard-light copies that Bearers.wheel hands out when a slot holds an item blueprint
 * instead of a build. Each test stores a blueprint in ring slot 0 and empties and selects hotbar
 * slot 0, so the copy lands in the main hand. It then tries the ways an item could leave that
 * hand: placing, spawning as an entity, sitting in another player's inventory, throwing, moving
 * into the crafting grid and wearing out. The finally blocks clear the blueprint slot so it does
 * not carry into later tests.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** An item blueprint summoned from the construct wheel as a hard-light copy: it places nothing, cannot be handed on or dropped. */
class HardLightItemsTest {

    @Test
    void aCopyPlacesNothingAndFadesWhenHandedOnOrDropped() {
        ServerPlayer maker = Bearers.dev(5000);
        ServerPlayer friend = Game.player("Friend");
        try {
            // Blueprint.ofItem keeps a stack of three, and the copy must come out with that same
            // count.
            RingService.profile(maker).setBlueprint(0, Optional.of(Blueprint.ofItem("Gold", new ItemStack(Items.GOLD_BLOCK, 3))));
            maker.getInventory().selected = 0;
            maker.getInventory().setItem(0, ItemStack.EMPTY);
            Bearers.wheel(0);
            ItemStack copy = maker.getMainHandItem();
            assertTrue(HardLightItems.isHardLight(copy));
            assertEquals(3, copy.getCount());

            // The copy is a gold block, yet using it on the ground must fail and leave that spot
            // as air.
            assertTrue(Game.type("useon 5000 66 4").contains("useon: FAIL"));
            assertTrue(maker.level().getBlockState(new BlockPos(5000, 66, 4)).isAir());

            // addFreshEntity returns false for an entity holding the copy, so the copy cannot
            // enter the world as a dropped item.
            ItemEntity dropped = new ItemEntity(maker.level(), maker.getX(), maker.getY(), maker.getZ(), copy.copy());
            assertFalse(maker.level().addFreshEntity(dropped));

            // A copy put straight into another player's inventory is gone after one tick, so the
            // sweep is not limited to the maker.
            friend.getInventory().setItem(5, copy.copy());
            Game.type("tick 1");
            assertTrue(friend.getInventory().getItem(5).isEmpty());

            // A second pick of the same slot takes the copy away, leaving no hard-light item in
            // the hand.
            Bearers.wheel(0);
            assertFalse(HardLightItems.isHardLight(maker.getMainHandItem()));
        } finally {
            RingService.profile(maker).setBlueprint(0, Optional.empty());
            Bearers.tidy(maker);
        }
    }

    /** A copy thrown with the drop key never lands: it fades and the rest of it goes from the hand. */
    @Test
    void aCopyThrownIsSweptAway() {
        ServerPlayer dev = Bearers.dev(5100);
        try {
            RingService.profile(dev).setBlueprint(0, Optional.of(Blueprint.ofItem("Gold", new ItemStack(Items.GOLD_BLOCK, 3))));
            dev.getInventory().selected = 0;
            dev.getInventory().setItem(0, ItemStack.EMPTY);
            Bearers.wheel(0);
            assertTrue(HardLightItems.isHardLight(dev.getMainHandItem()));
            // The search box reaches four blocks around the player and matches any item entity, so
            // any part of the throw left on the ground fails the test.
            Game.type("key drop");
            assertTrue(dev.getMainHandItem().isEmpty());
            assertTrue(dev.level().getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(4), item -> true).isEmpty());
        } finally {
            RingService.profile(dev).setBlueprint(0, Optional.empty());
            Bearers.tidy(dev);
        }
    }

    /** A copied tool is refused by the crafting grid, and its wear is paid from the ring until the ring is too low and it fades. */
    @Test
    void aCopiedToolStaysInTheInventoryAndWearsTheRing() {
        ServerPlayer maker = Bearers.dev(5100);
        BlockPos ground = new BlockPos(5100, 64, 3);
        try {
            RingService.profile(maker).setBlueprint(0, Optional.of(Blueprint.ofItem("Hoe", new ItemStack(Items.IRON_HOE))));
            maker.getInventory().selected = 0;
            maker.getInventory().setItem(0, ItemStack.EMPTY);
            Bearers.wheel(0);
            // In the player's inventory menu, slot 36 is the first hotbar slot and slot 1 the
            // first crafting grid slot. Clicking the copy onto the grid must leave the grid empty
            // and the copy still on the cursor.
            Game.type("slot 36 0 pickup");
            Game.type("slot 1 0 pickup");
            assertTrue(maker.inventoryMenu.getSlot(1).getItem().isEmpty());
            assertTrue(HardLightItems.isHardLight(maker.containerMenu.getCarried()));
            // Clicking hotbar slot 36 again puts the carried copy back in hand for the wear
            // checks.
            Game.type("slot 36 0 pickup");

            // Two OA_GRASS_BLOCK blocks give the hoe a surface to use at both spots; finally sets
            // them back to air.
            maker.level().setBlockAndUpdate(ground, GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
            maker.level().setBlockAndUpdate(ground.east(), GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
            RingState ring = RingService.worn(maker);
            float energy = ring.energy();
            Game.type("useon 5100 64 3");
            // One use's wear is measured as the drop in ring energy, while the hoe's own damage
            // stays at zero.
            float paid = energy - ring.energy();
            assertTrue(paid > 0);
            assertEquals(0, maker.getMainHandItem().getDamageValue());
            // Half of one use's cost, for example 0.2 when a use paid 0.4, is too little for the
            // next use, so the copy fades from the hand.
            ring.setEnergy(paid / 2);
            Game.type("useon 5101 64 3");
            assertTrue(maker.getMainHandItem().isEmpty());
            // After a tick, isOut reports slot 0 as no longer out, so the faded copy also frees
            // its slot.
            Game.type("tick 1");
            assertFalse(HardLightItems.isOut(maker, 0));
        } finally {
            maker.level().setBlockAndUpdate(ground, Blocks.AIR.defaultBlockState());
            maker.level().setBlockAndUpdate(ground.east(), Blocks.AIR.defaultBlockState());
            Bearers.tidy(maker);
        }
    }
}
