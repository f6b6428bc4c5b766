package io.github.priteto.createlanterns.battery;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The item of a power battery lantern. It shows the charge it carries as a bar, in its
 * spectrum's colour, while that charge is short of full.
 */
public class LanternItem extends BlockItem {

    public LanternItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // Terry never runs dry, and a lantern with no charge told on it reads as full.
        return LanternCharge.told(stack) && !TerryTheBatteryBlock.isTerry(stack)
                && LanternCharge.of(stack) < LanternCharge.capacity();
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        float capacity = LanternCharge.capacity();
        // 13 pixels is the full bar; a half charge gives 7.
        return capacity > 0.0F ? Math.clamp(Math.round(LanternCharge.of(stack) / capacity * 13.0F), 0, 13) : 0;
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return getBlock() instanceof PowerBatteryBlock battery
                ? battery.spectrum().palette().primary() & 0xFFFFFF : super.getBarColor(stack);
    }
}
