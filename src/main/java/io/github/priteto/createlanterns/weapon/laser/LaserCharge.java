package io.github.priteto.createlanterns.weapon.laser;

import com.mojang.serialization.Codec;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * What the laser rifle's cell will take as charge, named by a data map rather than a list in the code, so a pack
 * can add its own items. Each item maps to a positive number of units.
 */
public final class LaserCharge {

    /** The codec an item's units are read and synced with. */
    public static final Codec<Integer> UNITS = ExtraCodecs.POSITIVE_INT;

    /**
     * Each item maps to a positive unit count, synced to clients with the same codec. The false
     * flag leaves the map optional on the client side.
     */
    public static final DataMapType<Item, Integer> ITEMS = DataMapType
            .builder(CreateLanterns.id("laser_charge"), Registries.ITEM, UNITS)
            .synced(UNITS, false)
            .build();

    private LaserCharge() {
    }

    public static void registerDataMaps(RegisterDataMapTypesEvent event) {
        event.register(ITEMS);
    }

    /** The units a stack's item is worth, zero for an empty stack or an item with no entry. */
    public static int units(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        Optional<ResourceKey<Item>> key = BuiltInRegistries.ITEM.getResourceKey(stack.getItem());
        // An item with no registry key, or with no entry in the map, reads as null and so as zero
        // units.
        Integer units = key.isEmpty() ? null : BuiltInRegistries.ITEM.getData(ITEMS, key.get());
        return units == null ? 0 : units;
    }

    /**
     * Worth is units times the server config's chargeWorth, read on every call. Items with no
     * entry are worth zero.
     */
    public static float worth(ItemStack stack) {
        return units(stack) * GLConfig.SERVER.weapons().laser().chargeWorth();
    }
}
