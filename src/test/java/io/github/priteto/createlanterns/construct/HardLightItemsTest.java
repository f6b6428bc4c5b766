package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** X5: an item blueprint summoned as a hard-light copy: it places nothing, cannot be handed on or dropped. */
class HardLightItemsTest {

    @Test
    void aCopyPlacesNothingAndFadesWhenHandedOnOrDropped() {
        ServerPlayer maker = Bearers.ringed("Copier", 5000);
        ServerPlayer friend = Game.player("Friend");
        try {
            RingService.profile(maker).setBlueprint(0, Optional.of(Blueprint.ofItem("Gold", new ItemStack(Items.GOLD_BLOCK, 3))));
            maker.getInventory().selected = 0;
            maker.getInventory().setItem(0, ItemStack.EMPTY);
            Bearers.send(maker, ConstructPayload.useSlot(0));
            ItemStack copy = maker.getMainHandItem();
            assertTrue(HardLightItems.isHardLight(copy));
            assertEquals(3, copy.getCount());

            Game.type("as Copier");
            assertTrue(Game.type("useon 5000 66 4").contains("useon: FAIL"));
            assertTrue(maker.level().getBlockState(new BlockPos(5000, 66, 4)).isAir());

            ItemEntity dropped = new ItemEntity(maker.level(), maker.getX(), maker.getY(), maker.getZ(), copy.copy());
            assertFalse(maker.level().addFreshEntity(dropped));

            friend.getInventory().setItem(5, copy.copy());
            Game.type("tick 1");
            assertTrue(friend.getInventory().getItem(5).isEmpty());

            Bearers.send(maker, ConstructPayload.useSlot(0));
            assertFalse(HardLightItems.isHardLight(maker.getMainHandItem()));
        } finally {
            RingService.profile(maker).setBlueprint(0, Optional.empty());
            Bearers.tidy(maker);
        }
    }
}
