/*
 * Assigns an RGB colour to each laser part item and its incomplete form, with some parts reusing
 * the beam's own colours from LaserBeam. The constants here are the extra tones those parts need.
 */
package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.registry.GLItems;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

public final class LaserPartColours {

    public static final int CORE = 0xFFF0C0;
    public static final int STAR = 0xFFF6E0;
    public static final int PLATING = 0x9EF5F5;
    public static final int HOT_PLATING = 0xFFE8D8;
    public static final int PALE = 0xC8FFFF;
    public static final int DULL = 0x6FB8C0;
    public static final int COPPER = 0xE8905A;

    private LaserPartColours() {
    }

    /**
     * Builds a fresh map on every call, so callers may change it freely. Insertion order is kept,
     * and putting an item twice would keep only the later colour.
     */
    public static Map<Item, Integer> byItem() {
        Map<Item, Integer> colours = new LinkedHashMap<>();
        colours.put(GLItems.LASER_CORE.get(), CORE);
        colours.put(GLItems.INCOMPLETE_LASER_CORE.get(), CORE);
        colours.put(GLItems.EMITTER_PLATING.get(), PLATING);
        colours.put(GLItems.INCOMPLETE_EMITTER_PLATING.get(), HOT_PLATING);
        colours.put(GLItems.FOCUSING_LENS.get(), PALE);
        colours.put(GLItems.INCOMPLETE_FOCUSING_LENS.get(), DULL);
        // The coil and cell entries borrow LaserBeam's colours, so they follow any change to the
        // beam palette.
        colours.put(GLItems.BEAM_COIL.get(), LaserBeam.COLOUR);
        colours.put(GLItems.INCOMPLETE_BEAM_COIL.get(), COPPER);
        colours.put(GLItems.CAPACITOR_BANK.get(), PALE);
        colours.put(GLItems.INCOMPLETE_CAPACITOR_BANK.get(), DULL);
        colours.put(GLItems.LASER_CELL_CASING.get(), LaserBeam.CORE_COLOUR);
        colours.put(GLItems.INCOMPLETE_LASER_CELL.get(), LaserBeam.SHADED_COLOUR);
        colours.put(GLItems.STAR_SHARD.get(), STAR);
        return colours;
    }
}
