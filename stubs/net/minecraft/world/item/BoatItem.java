// Stand-in for Minecraft's BoatItem: places a boat (type only).
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) { super(properties); }
}
