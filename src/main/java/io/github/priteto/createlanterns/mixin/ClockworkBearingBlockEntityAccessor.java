/*
 * Exposes a clockwork bearing's hour and minute hand contraption entities for reading, and a
 * setter for its assembleNextTick flag. The bearing keeps all three private, so other code reaches
 * them only through this interface.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to a clockwork bearing's hands and its pending assembly flag.
 */
@Mixin(ClockworkBearingBlockEntity.class)
public interface ClockworkBearingBlockEntityAccessor {

    @Accessor("hourHand")
    ControlledContraptionEntity createlanterns$hourHand();

    @Accessor("minuteHand")
    ControlledContraptionEntity createlanterns$minuteHand();

    @Accessor("assembleNextTick")
    void createlanterns$setAssembleNextTick(boolean assembleNextTick);
}
