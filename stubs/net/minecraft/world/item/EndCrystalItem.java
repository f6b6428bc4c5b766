// Stand-in for Minecraft's EndCrystalItem: places an end crystal (type only).
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) { super(properties); }
}
