package io.github.priteto.createlanterns.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class CreativeTabsTest {

    private static boolean lists(CreativeModeTab tab, String id) {
        return tab.contains(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("createlanterns", id))));
    }

    @Test
    void theTabsListWhatTheEditionOffersAndNothingItWithholds() {
        CreativeModeTab main = GLCreativeTabs.MAIN.get();
        main.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, Game.server().registryAccess()));
        for (String offered : new String[] {"power_ring", "red_power_ring", "indigo_staff", "green_dust", "miku_dust",
                "green_liquid_light_bucket", "gold_display_case", "oa_grass_block", "oa_flower"})
            assertTrue(lists(main, offered), offered);
        for (String withheld : new String[] {"gold_power_ring", "ultraviolet_power_ring", "gold_dust", "ultraviolet_dust",
                "gold_liquid_light_bucket", "ultraviolet_liquid_light_bucket", "ring_blank", "ring_band", "lantern_frame"})
            assertFalse(lists(main, withheld), withheld);
        assertNull(GLCreativeTabs.SHIP_PARTS);

        CreativeModeTab weapons = GLCreativeTabs.WEAPONS.get();
        weapons.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, Game.server().registryAccess()));
        assertTrue(lists(weapons, "laser_rifle") && lists(weapons, "boxing_glove"));
    }
}
