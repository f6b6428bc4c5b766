// Stand-in for Create's DivingHelmetItem: the diving helmet item.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.world.item.Item;

public class DivingHelmetItem extends Item {
	public DivingHelmetItem(Properties properties) {
		super(properties);
	}
}
