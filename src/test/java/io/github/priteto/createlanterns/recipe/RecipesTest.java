/*
 * Tests the mod's recipe machinery: the config data pack, the config condition, the staff swap
 * recipe, a shipped lantern recipe that depends on a route, the inventory-grid swap, and the
 * any-item and any-fluid ingredients. Config routes and recipes are shared server state. Tests
 * that change a route save its value first and restore it in finally, and after a change they run
 * /reload so the recipe manager reads the recipes again.
 */
package io.github.priteto.createlanterns.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.AllItems;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLItems;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

class RecipesTest {

    /**
     * Parses the JSON text and decodes it with the map codec's full codec; any decoding error
     * becomes an exception, so a bad fixture fails the test straight away.
     */
    private static <T> T decode(com.mojang.serialization.MapCodec<T> codec, String json) {
        return codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void configPackIsWrittenUnderTheConfigFolderAndSelectedAboveEveryOtherPack() {
        // The config pack must be last in the selected list, which is the place that takes
        // priority over every earlier pack.
        var selected = List.copyOf(Game.server().getPackRepository().getSelectedIds());
        assertEquals(ConfigRecipes.PACK_ID, selected.getLast());
        var folder = ConfigRecipes.folder();
        // The folder must hold a README, a live recipe folder and a defaults copy of the recipe
        // tree.
        assertTrue(Files.exists(folder.resolve("README.md")));
        assertTrue(Files.isDirectory(folder.resolve("data/createlanterns/recipe")));
        assertTrue(Files.isDirectory(folder.resolve("defaults/data/createlanterns/recipe")));
    }

    @Test
    void configConditionAnswersFromTheCommonConfigAndRejectsAnUnknownRoute() {
        Game.server();
        var codec = NeoForgeRegistries.CONDITION_SERIALIZERS.get(ResourceLocation.parse("createlanterns:config"));
        // Any real route works here; the first one listed is used, and its current value is saved
        // so it can be restored.
        String route = GLConfig.Common.ROUTES.getFirst();
        ICondition condition = decode(codec, "{\"key\": \"" + route + "\"}");
        boolean before = GLConfig.COMMON.route(route);
        try {
            // The condition gets null as its context, so its answer can come only from the common
            // config, and flipping the route must flip the answer.
            assertEquals(before, condition.test(null));
            GLConfig.COMMON.setRoute(route, !before);
            assertEquals(!before, condition.test(null));
        } finally {
            GLConfig.COMMON.setRoute(route, before);
        }
        // A route this edition drops (no foundry) reads as closed; a key that is no route does not decode.
        assertFalse(decode(codec, "{\"key\": \"foundryRings\"}").test(null));
        assertTrue(codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"key\": \"no_such_route\"}")).error().isPresent());
    }

    @Test
    @SuppressWarnings("unchecked")
    void staffSwapTurnsTheIndigoRingIntoTheStaffAndBackKeepingItsComponents() {
        Game.server();
        // The registry entry is cast to a crafting-recipe serializer so its codec yields a
        // CraftingRecipe.
        var serializer = (RecipeSerializer<CraftingRecipe>) BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse("createlanterns:staff_swap"));
        CraftingRecipe recipe = decode(serializer.codec(), "{\"category\": \"misc\"}");
        ItemStack ring = new ItemStack(GLItems.INDIGO_POWER_RING.get());
        ring.set(DataComponents.CUSTOM_NAME, Component.literal("Mine"));
        var level = Game.server().overworld();
        // A 1 by 1 grid holding the named ring assembles into the staff, and the custom name
        // "Mine" comes across with it.
        ItemStack staff = recipe.assemble(CraftingInput.of(1, 1, List.of(ring)), level.registryAccess());
        assertTrue(staff.is(GLItems.INDIGO_STAFF.get()));
        assertEquals("Mine", staff.get(DataComponents.CUSTOM_NAME).getString());
        ItemStack back = recipe.assemble(CraftingInput.of(1, 1, List.of(staff)), level.registryAccess());
        assertTrue(back.is(GLItems.INDIGO_POWER_RING.get()));
        // Two items in a 2 by 1 grid, or a single stack of two rings, must not match, so the swap
        // needs exactly one item.
        assertFalse(recipe.matches(CraftingInput.of(2, 1, List.of(ring, staff)), level));
        assertFalse(recipe.matches(CraftingInput.of(1, 1, List.of(new ItemStack(GLItems.INDIGO_POWER_RING.get(), 2))), level));
    }

    @Test
    void shippedLanternRecipeLoadsOnlyWhileItsRouteIsOn() {
        var recipes = Game.server().getRecipeManager();
        var level = Game.server().overworld();
        var lantern = ResourceLocation.parse("createlanterns:crafting/indigo_power_battery");
        // The grid is a brass row, then glass, crying obsidian and glass, then another brass row.
        ItemStack b = AllItems.BRASS_INGOT.asStack(), g = new ItemStack(Items.GLASS), k = new ItemStack(Items.CRYING_OBSIDIAN);
        var lanternGrid = CraftingInput.of(3, 3, List.of(b, b, b, g, k, g, b, b, b));
        boolean before = GLConfig.COMMON.route("craftingTableLanterns");
        try {
            GLConfig.COMMON.setRoute("craftingTableLanterns", true);
            // /reload re-reads the data packs, which evaluates the route condition again; Dev's
            // chat shows the reload message.
            assertTrue(Game.type("/reload").contains("[Dev] chat: Reloading!"));
            assertEquals(lantern, recipes.getRecipeFor(RecipeType.CRAFTING, lanternGrid, level).orElseThrow().id());
            GLConfig.COMMON.setRoute("craftingTableLanterns", false);
            Game.type("/reload");
            // With the route off, the recipe is gone both by its id and by a lookup from the same
            // grid.
            assertTrue(recipes.byKey(lantern).isEmpty());
            assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, lanternGrid, level).isEmpty());
        } finally {
            // The route is put back and the recipes reloaded, so later tests see the recipe set
            // they started with.
            GLConfig.COMMON.setRoute("craftingTableLanterns", before);
            Game.type("/reload");
        }
    }

    /** An indigo ring put in the inventory's grid gives the indigo staff, which taken uses up the ring; the staff gives the ring back. */
    @Test
    void theInventoryGridCraftsTheIndigoStaffAndBack() {
        Game.player("Crafter");
        Game.type("as Crafter");
        try {
            Game.type("hold createlanterns:indigo_power_ring");
            // In the player's inventory menu, slot 36 is the first hotbar slot, slots 1 to 4 are
            // the crafting grid and slot 0 is the result. Button 0 picks up or puts down.
            Game.type("slot 36 0 pickup");
            assertTrue(Game.type("slot 1 0 pickup").contains("air on the cursor"));
            // Taking the result leaves the staff on the cursor and empties grid slot 1, so the
            // ring was used up.
            assertTrue(Game.type("slot 0 0 pickup").contains("1 createlanterns:indigo_staff on the cursor"));
            assertTrue(Game.player("Crafter").inventoryMenu.getSlot(1).getItem().isEmpty());
            Game.type("slot 1 0 pickup");
            assertTrue(Game.type("slot 0 0 pickup").contains("1 createlanterns:indigo_power_ring on the cursor"));
        } finally {
            // The cursor is emptied so the carried ring does not stay with Crafter into other
            // tests.
            Game.player("Crafter").inventoryMenu.setCarried(ItemStack.EMPTY);
            Game.type("as Dev");
        }
    }

    @Test
    void anyItemAndAnyFluidIngredientsAreRegisteredAndMatchAnythingButEmpty() {
        Game.server();
        var item = NeoForgeRegistries.INGREDIENT_TYPES.get(ResourceLocation.parse("createlanterns:any_item"));
        var anyItem = decode(item.codec(), "{}");
        assertTrue(anyItem.test(new ItemStack(GLItems.INDIGO_STAFF.get())));
        assertFalse(anyItem.test(ItemStack.EMPTY));
        var fluid = NeoForgeRegistries.FLUID_INGREDIENT_TYPES.get(ResourceLocation.parse("createlanterns:any_fluid"));
        var anyFluid = decode(fluid.codec(), "{}");
        assertTrue(anyFluid.test(new FluidStack(Fluids.WATER, 1000)));
        assertFalse(anyFluid.test(FluidStack.EMPTY));
    }
}
