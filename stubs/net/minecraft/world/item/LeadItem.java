// Stand-in for Minecraft's LeadItem: a lead (type only).
package net.minecraft.world.item;

public class LeadItem extends Item {
    public LeadItem(Properties properties) { super(properties); }
}
