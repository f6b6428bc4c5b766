// Stand-in for Minecraft's AnimalArmorItem: armour worn by an animal (type only).
package net.minecraft.world.item;

public class AnimalArmorItem extends Item {
    public AnimalArmorItem(Properties properties) { super(properties); }
}
