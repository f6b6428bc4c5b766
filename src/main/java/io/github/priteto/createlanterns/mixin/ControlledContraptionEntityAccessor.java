package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the controller a controlled contraption entity is bound to, and to
 * the structure transform it builds.
 */
@Mixin(ControlledContraptionEntity.class)
public interface ControlledContraptionEntityAccessor {

    @Accessor("controllerPos")
    BlockPos createlanterns$controllerPos();

    /**
     * Calls the private method itself, so the transform is the one the entity would build.
     */
    @Invoker("makeStructureTransform")
    StructureTransform createlanterns$makeStructureTransform();
}
