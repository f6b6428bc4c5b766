// Stand-in for Create's SequencedAssemblyItem: an item standing for a part-way assembled product.
package com.simibubi.create.content.processing.sequenced;

import net.minecraft.world.item.Item;

public class SequencedAssemblyItem extends Item {
	public SequencedAssemblyItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
