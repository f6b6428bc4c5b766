// Stand-in for Minecraft's NameTagItem: a name tag (type only).
package net.minecraft.world.item;

public class NameTagItem extends Item {
    public NameTagItem(Properties properties) { super(properties); }
}
