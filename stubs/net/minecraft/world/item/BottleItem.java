// Stand-in for Minecraft's BottleItem: an empty glass bottle (type only).
package net.minecraft.world.item;

public class BottleItem extends Item {
    public BottleItem(Properties properties) { super(properties); }
}
