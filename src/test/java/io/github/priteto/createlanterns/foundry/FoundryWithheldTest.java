package io.github.priteto.createlanterns.foundry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.basin.BasinRecipe;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Puts a basin with four iron ingots at a fixed spot and applies one-ingot recipes to it. Recipes
 * that make a power ring, ring blank or lantern frame must be refused and leave the output empty.
 * A golden apple recipe must still go through. The basin is removed afterwards.
 */
class FoundryWithheldTest {

    /**
     * Builds a basin recipe that takes one iron ingot and yields one of the given item, with an
     * empty third list.
     */
    private static BasinRecipe making(ItemLike made) {
        return new BasinRecipe(List.of(Ingredient.of(Items.IRON_INGOT)), List.of(new ItemStack(made)), List.of());
    }

    @Test
    void everyBasinRecipeThatMakesARingOrAFoundryPartIsRefused() {
        ServerLevel level = Game.server().overworld();
        BlockPos pos = new BlockPos(360, 5, 360);
        level.setBlockAndUpdate(pos, AllBlocks.BASIN.get().defaultBlockState());
        BasinBlockEntity basin = (BasinBlockEntity) level.getBlockEntity(pos);
        // Four ingots, inserted for real, not simulated, give every attempt something to consume,
        // so a refusal cannot come from missing input.
        basin.getInputInventory().insertItem(0, new ItemStack(Items.IRON_INGOT, 4), false);
        try {
            for (ItemLike withheld : new ItemLike[] {GLItems.POWER_RING.get(), GLItems.RING_BLANK.get(), GLItems.LANTERN_FRAME.get()})
                assertFalse(BasinRecipe.apply(basin, making(withheld)), withheld.toString());
            assertTrue(basin.getOutputInventory().isEmpty());

            // This control case shows the basin and its input do work, so the refusals above come
            // from the item being made.
            assertTrue(BasinRecipe.apply(basin, making(Items.GOLDEN_APPLE)));
            assertTrue(basin.getOutputInventory().getStackInSlot(0).is(Items.GOLDEN_APPLE));
        } finally {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
