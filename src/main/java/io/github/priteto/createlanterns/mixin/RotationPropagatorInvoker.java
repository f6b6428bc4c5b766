/*
 * Exposes two private static helpers of Create's RotationPropagator as static interface methods:
 * one to list a kinetic block's connected neighbours, and one to get the speed conveyed between
 * two of them.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RotationPropagator.class)
public interface RotationPropagatorInvoker {

    /**
     * Mixin replaces this body with a call to RotationPropagator.getConnectedNeighbours.
     */
    @Invoker("getConnectedNeighbours")
    static List<KineticBlockEntity> createlanterns$connectedNeighbours(KineticBlockEntity blockEntity) {
        // Reached only if the invoker was not applied.
        throw new AssertionError();
    }

    /**
     * Returns the speed that getConveyedSpeed gives for rotation passed from the first block
     * entity to the second.
     */
    @Invoker("getConveyedSpeed")
    static float createlanterns$conveyed(KineticBlockEntity from, KineticBlockEntity to) {
        throw new AssertionError();
    }
}
