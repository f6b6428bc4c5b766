/*
 * Accessor that lets outside code set a mechanical bearing's assemble-next-tick flag.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Create's "assemble on the next tick" flag.
 */
@Mixin(MechanicalBearingBlockEntity.class)
public interface MechanicalBearingBlockEntityAccessor {

    /**
     * Only a setter is generated; true asks for assembly on the next tick, false clears the
     * request.
     */
    @Accessor("assembleNextTick")
    void createlanterns$setAssembleNextTick(boolean assemble);
}
