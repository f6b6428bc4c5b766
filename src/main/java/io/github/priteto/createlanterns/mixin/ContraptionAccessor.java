/*
 * Reads two private collections of a contraption: its superglue boxes as a list of AABBs, and its
 * stabilized sub-contraptions keyed by UUID, each with a BlockFace. These accessors hand back the
 * fields themselves, so changes made through them land in the contraption.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a contraption's superglue and stabilized sub-contraptions. */
@Mixin(Contraption.class)
public interface ContraptionAccessor {

    @Accessor("superglue")
    List<AABB> createlanterns$superglue();

    @Accessor("stabilizedSubContraptions")
    Map<UUID, BlockFace> createlanterns$stabilizedSubContraptions();
}
