// Stand-in for Minecraft's SaddleItem: a saddle (type only).
package net.minecraft.world.item;

public class SaddleItem extends Item {
    public SaddleItem(Properties properties) { super(properties); }
}
