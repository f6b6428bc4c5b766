// Stand-in for Minecraft's InstrumentItem: a goat horn (type only).
package net.minecraft.world.item;

public class InstrumentItem extends Item {
    public InstrumentItem(Properties properties) { super(properties); }
}
