/*
 * Mixin-generated setters that let other code write a blaze burner's activeFuel and
 * remainingBurnTime fields directly.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Sets a blaze burner's active fuel and remaining burn time.
 */
@Mixin(BlazeBurnerBlockEntity.class)
public interface BlazeBurnerBlockEntityAccessor {

    /**
     * The string must name the target field exactly for the setter to bind.
     */
    @Accessor("activeFuel")
    void createlanterns$setActiveFuel(BlazeBurnerBlockEntity.FuelType fuel);

    /**
     * Writes the value as given, with no range check.
     */
    @Accessor("remainingBurnTime")
    void createlanterns$setRemainingBurnTime(int time);
}
