// Stand-in for Minecraft's StructureTemplate: a saved arrangement of blocks; here only its block-info record is used.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
