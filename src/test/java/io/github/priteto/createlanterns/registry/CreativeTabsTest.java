/*
 * Switches Dev to creative and opens the inventory with its key, so the creative screen appears.
 * The test then checks that the mod's main and weapons tabs are shown, that the main tab lists the
 * offered items and none of the withheld ones, and that no ship-parts tab exists. The screen is
 * closed and survival mode restored afterwards.
 */
package io.github.priteto.createlanterns.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The inventory key in creative opens the creative inventory, whose tabs hold what the edition offers. */
class CreativeTabsTest {

    /**
     * Looks the id up in the createlanterns item registry and asks the tab whether it holds a
     * one-item stack of that item.
     */
    private static boolean lists(CreativeModeTab tab, String id) {
        return tab.contains(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("createlanterns", id))));
    }

    @Test
    void theCreativeInventoryTabsListWhatTheEditionOffersAndNothingItWithholds() {
        Game.type("gamemode creative");
        Minecraft mc = Minecraft.getInstance();
        try {
            Game.type("key inventory");
            // assertInstanceOf both checks the screen's type and returns it cast, ready for
            // reading its tabs.
            CreativeModeInventoryScreen screen = assertInstanceOf(CreativeModeInventoryScreen.class, mc.screen);
            CreativeModeTab main = GLCreativeTabs.MAIN.get();
            CreativeModeTab weapons = GLCreativeTabs.WEAPONS.get();
            assertTrue(screen.tabs().contains(main) && screen.tabs().contains(weapons));
            for (String offered : new String[] {"power_ring", "red_power_ring", "indigo_staff", "green_dust", "miku_dust",
                    "green_liquid_light_bucket", "gold_display_case", "oa_grass_block", "oa_flower"})
                assertTrue(lists(main, offered), offered);
            for (String withheld : new String[] {"gold_power_ring", "ultraviolet_power_ring", "gold_dust", "ultraviolet_dust",
                    "gold_liquid_light_bucket", "ultraviolet_liquid_light_bucket", "ring_blank", "ring_band", "lantern_frame"})
                assertFalse(lists(main, withheld), withheld);
            // SHIP_PARTS is null, so that tab was never created.
            assertNull(GLCreativeTabs.SHIP_PARTS);
            // The weapons tab is checked separately, because the laser rifle and boxing glove are
            // listed there and not in the main tab.
            assertTrue(lists(weapons, "laser_rifle") && lists(weapons, "boxing_glove"));
        } finally {
            mc.setScreen(null);
            Game.type("gamemode survival");
        }
    }
}
