/*
 * Places a display case at a fixed spot and stores a power ring in it through useon commands. It
 * then checks who may take the ring back and who may break the case, reading the block entity and
 * the block's destroy progress. Curator and Passer act in turn through as commands. The @AfterEach
 * method clears the block, nearby items and both inventories and switches back to Dev, so each
 * test starts from the same state.
 */
package io.github.priteto.createlanterns.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DisplayCaseTest {

    /**
     * Every test places and breaks the case at this one position, so clear must empty it before
     * the next.
     */
    private static final BlockPos CASE = new BlockPos(320, 5, 320);

    private static ServerLevel level() {
        return Game.server().overworld();
    }

    private static DisplayCaseBlockEntity shown() {
        return (DisplayCaseBlockEntity) level().getBlockEntity(CASE);
    }

    /**
     * A destroy progress of zero means the player cannot break the block at all; any positive
     * value means breaking can go ahead.
     */
    private static float progress(ServerPlayer player) {
        return level().getBlockState(CASE).getDestroyProgress(player, level(), CASE);
    }

    @AfterEach
    void clear() {
        level().setBlockAndUpdate(CASE, Blocks.AIR.defaultBlockState());
        // Item entities within two blocks are discarded so a ring dropped by a broken case is not
        // found by the next test.
        level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(CASE).inflate(2)).forEach(net.minecraft.world.entity.Entity::discard);
        for (String name : new String[] {"Curator", "Passer"}) Game.player(name).getInventory().clearContent();
        Game.type("as Dev");
    }

    @Test
    void aRingStoredInTheCaseGoesBackToItsKeeperAlone() {
        ServerPlayer keeper = Game.player("Curator");
        // Passer is looked up here so that the player is present for the as Passer command below.
        Game.player("Passer");
        Game.type("as Curator");
        Game.type("hold createlanterns:gold_display_case");
        Game.type("useon 320 5 320");
        Game.type("hold createlanterns:power_ring");
        // CONSUME means the case took the ring; the case then names Curator as keeper and the hand
        // is empty.
        assertTrue(Game.type("useon 320 5 320").contains("useon: CONSUME"));
        assertTrue(shown().ring().is(GLItems.POWER_RING.get()));
        assertEquals(keeper.getUUID(), shown().keeper());
        assertTrue(keeper.getMainHandItem().isEmpty());

        Game.type("as Passer");
        // Another player gets PASS on use and false on break, and the ring stays in the case.
        assertTrue(Game.type("useon 320 5 320").contains("useon: PASS"));
        assertTrue(Game.type("break 320 5 320").contains("break: false"));
        assertTrue(shown().holds());

        Game.type("as Curator");
        // The keeper, who also placed this case, can break it, and using it with the now empty
        // hand returns the ring to the inventory.
        assertTrue(progress(keeper) > 0.0F);
        assertTrue(Game.type("useon 320 5 320").contains("useon: CONSUME"));
        assertFalse(shown().holds());
        assertTrue(keeper.getInventory().contains(new net.minecraft.world.item.ItemStack(GLItems.POWER_RING.get())));
    }

    @Test
    void aPlacerMayBreakTheCaseOnlyWhenItHoldsNoRingOfAnotherAndABrokenCaseDropsItsRing() {
        ServerPlayer keeper = Game.player("Curator");
        ServerPlayer passer = Game.player("Passer");
        Game.type("as Passer");
        Game.type("hold createlanterns:black_display_case");
        Game.type("useon 320 5 320");
        Game.type("as Curator");
        Game.type("hold createlanterns:power_ring");
        Game.type("useon 320 5 320");
        // With Curator's ring inside, neither the placer nor the keeper can break the case.
        assertEquals(0.0F, progress(passer));
        assertEquals(0.0F, progress(keeper));

        // Curator takes the ring back with an empty hand; the placer may now break the empty case,
        // but Curator, who never placed it, still may not.
        Game.type("hold minecraft:air");
        Game.type("useon 320 5 320");
        assertTrue(progress(passer) > 0.0F);
        assertEquals(0.0F, progress(keeper));

        Game.type("as Passer");
        // Passer stores its own ring, which still leaves the placer able to break the case.
        Game.type("hold createlanterns:power_ring");
        Game.type("useon 320 5 320");
        assertTrue(progress(passer) > 0.0F);
        Game.type("break 320 5 320");
        // Breaking the case must drop the stored ring as an item entity within a block of it.
        assertFalse(level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(CASE).inflate(1),
                item -> item.getItem().is(GLItems.POWER_RING.get())).isEmpty());
    }
}
