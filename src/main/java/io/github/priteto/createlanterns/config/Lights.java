package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.TerryTheBatteryBlock;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Which lights are on: offered by the edition and enabled in the server config.
 */
public final class Lights {

    private Lights() {}

    /** Whether this light is offered by the edition and its flag isn't off. */
    public static boolean on(final Spectrum band) {
        // Flags are looked up by the band's enum name, so renaming a constant changes which flag
        // it reads.
        return on(band.name());
    }

    public static boolean on(final String name) {
        // The edition is checked first, so the config is never read for a light the edition
        // doesn't offer.
        return Edition.offers(name) && GLConfig.SERVER.powers().enabled(name);
    }

    /** Whether this light is on and not creative-only. */
    public static boolean called(final Spectrum band) {
        return on(band) && !GLRegistries.creativeOnly(band);
    }

    /**
     * Whether this stack is a ring or battery of a light that is off. Terry
     * batteries are never refused.
     */
    public static boolean refused(final ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof RingItem ring) {
            return !on(ring.spectrum());
        }
        if (stack.getItem() instanceof BlockItem block
                && block.getBlock() instanceof PowerBatteryBlock battery) {
            // Terry is checked first, so a Terry battery is kept even when its light is off.
            return !TerryTheBatteryBlock.isTerry(stack) && !on(battery.spectrum());
        }
        // Any other item, including items of other blocks, is never refused.
        return false;
    }
}
