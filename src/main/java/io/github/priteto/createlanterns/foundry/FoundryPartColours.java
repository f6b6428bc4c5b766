/*
 * Maps each intermediate foundry part item to its tint colours, one colour per item here. byItem
 * builds a new LinkedHashMap on each call, so entries iterate in insertion order.
 */
package io.github.priteto.createlanterns.foundry;

import io.github.priteto.createlanterns.registry.GLItems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;

/** Tint colours for the foundry's intermediate parts. */
public final class FoundryPartColours {
	private FoundryPartColours() {
	}

	public static final int CAST_BRASS = 0xF0C878;
	public static final int DULL_GOLD = 0xE6CFA8;
	public static final int GOLD = 0xFFE08A;
	public static final int BRASS = 0xFFFFFF;

	/** Item → tint colours, in a stable order. */
	public static Map<Item, List<Integer>> byItem() {
		// The item get() calls need the item registry filled, so call this only after
		// registration.
		Map<Item, List<Integer>> colours = new LinkedHashMap<>();
		colours.put(GLItems.RING_BLANK.get(), List.of(CAST_BRASS));
		colours.put(GLItems.INCOMPLETE_RING_BAND.get(), List.of(DULL_GOLD));
		colours.put(GLItems.RING_BAND.get(), List.of(GOLD));
		colours.put(GLItems.LANTERN_FRAME.get(), List.of(BRASS));
		return colours;
	}
}
