/*
 * Invoker interface for calling Create's resetContraptionToOffset on a linear actuator block
 * entity.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Create's "resetContraptionToOffset()".
 */
@Mixin(LinearActuatorBlockEntity.class)
public interface LinearActuatorBlockEntityInvoker {

    /**
     * Invoked for its effect on the actuator; it returns nothing.
     */
    @Invoker("resetContraptionToOffset")
    void createlanterns$resetContraptionToOffset();
}
