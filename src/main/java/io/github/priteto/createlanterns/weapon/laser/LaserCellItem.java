package io.github.priteto.createlanterns.weapon.laser;

import net.minecraft.world.item.Item;

/**
 * A Laser Cell: what the laser rifle burns, loaded into its Weapon Mount. What a cell is worth
 * is not kept here but read from the {@link LaserCharge} data map, like any other charge item.
 */
public class LaserCellItem extends Item {

    public LaserCellItem(Properties properties) {
        super(properties);
    }
}
