/*
 * Invoker interface that gives outside code a gantry contraption entity's structure transform.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.contraptions.gantry.GantryContraptionEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Create's structure transform for a gantry contraption.
 */
@Mixin(GantryContraptionEntity.class)
public interface GantryContraptionEntityAccessor {

    /**
     * Each call invokes the target method directly; nothing is cached here.
     */
    @Invoker("makeStructureTransform")
    StructureTransform createlanterns$makeStructureTransform();
}
