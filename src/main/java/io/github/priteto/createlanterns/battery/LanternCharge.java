package io.github.priteto.createlanterns.battery;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLDataComponents;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the charge stored on a lantern item.
 */
public final class LanternCharge {

    private LanternCharge() {}

    /** The configured battery capacity. */
    public static float capacity() {
        return GLConfig.SERVER.batteryCapacity();
    }

    /** Charge of a freshly made lantern. */
    public static final float MADE = 0;

    /**
     * Equal to MADE; both are zero.
     */
    public static final float UNSET = 0;

    /** Range, as a fraction of capacity, of the charge a found lantern starts with. */
    public static final float FOUND_CHARGE_MIN = 0.1f;
    public static final float FOUND_CHARGE_MAX = 0.8f;

    /** Whether the stack carries a charge at all. */
    public static boolean told(final ItemStack stack) {
        return stack.has(GLDataComponents.BATTERY_CHARGE.get());
    }

    /** The stack's charge, or the full capacity when none is stored. */
    public static float of(final ItemStack stack) {
        // A stack with no stored charge reads as full capacity.
        return placed(stack.get(GLDataComponents.BATTERY_CHARGE.get()));
    }

    public static ItemStack made(final ItemStack stack) {
        // Zero is written explicitly, so a made lantern reads empty instead of falling back to
        // full capacity.
        stack.set(GLDataComponents.BATTERY_CHARGE.get(), MADE);
        return stack;
    }

    /** A random charge between the found minimum and maximum fraction of capacity. */
    public static float found(final RandomSource random) {
        // With capacity 1000 and a roll of 0.5, the fraction is 0.45, so the charge is 450;
        // results fall between 100 and 800.
        return capacity() * Mth.lerp(random.nextFloat(), FOUND_CHARGE_MIN, FOUND_CHARGE_MAX);
    }

    public static ItemStack found(final ItemStack stack, final RandomSource random) {
        stack.set(GLDataComponents.BATTERY_CHARGE.get(), found(random));
        return stack;
    }

    /**
     * A stored charge clamped to be non-negative; missing or non-finite values read as full capacity.
     */
    public static float placed(@Nullable final Float told) {
        // Negative charges read as 0. Capacity is read from the config on each call, so a config
        // change affects every stack without a charge.
        return told != null && Float.isFinite(told) ? Math.max(0, told) : capacity();
    }
}
