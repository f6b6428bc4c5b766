// Stand-in for Minecraft's StructureTemplate: a saved arrangement of blocks, filled from a box of a level and saved as a structure tag (palette, blocks, size).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ignores withEntities, so the saved entity list is always empty, unlike Minecraft, which captures
 * the box's entities when asked; blocks are kept in scan order, where Minecraft groups full
 * blocks, block-entity blocks and the rest.
 */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    /** Keeps every block of the box at origin of this size (but the ignored one), by its place in the box, with its block entity's data. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, @Nullable Block toIgnore) {
        this.size = size;
        blocks.clear();
        for (BlockPos pos : BlockPos.betweenClosed(origin, origin.offset(size).offset(-1, -1, -1))) {
            BlockState state = level.getBlockState(pos);
            if (toIgnore != null && state.is(toIgnore)) continue;
            BlockEntity entity = level.getBlockEntity(pos);
            blocks.add(new StructureBlockInfo(pos.subtract(origin), state, entity == null ? null : entity.saveWithId(level.registryAccess())));
        }
    }

    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            if (!palette.contains(info.state())) palette.add(info.state());
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", palette.indexOf(info.state()));
            if (info.nbt() != null) block.put("nbt", info.nbt());
            blockList.add(block);
        }
        ListTag paletteList = new ListTag();
        for (BlockState state : palette) paletteList.add(NbtUtils.writeBlockState(state));
        tag.put("blocks", blockList);
        tag.put("palette", paletteList);
        tag.put("entities", new ListTag());
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        return NbtUtils.addDataVersion(tag, SharedConstants.getCurrentVersion().getDataVersion().getVersion());
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }
}
