// Stand-in for Minecraft's ShearsItem: shears (type only).
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) { super(properties); }
}
