// Stand-in for Simulated's swivel bearing block entity: keeps its assembled flag, plate position and turned sub-level id.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class SwivelBearingBlockEntity extends BlockEntity {
    public boolean assembleNextTick;
    private boolean assembled;
    @Nullable
    private BlockPos platePos;
    @Nullable
    private UUID subLevelID;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isAssembled() {
        return assembled;
    }

    /** Records the turned body and its plate (what assembling leaves behind). */
    public void setAssembled(@Nullable UUID subLevelID, @Nullable BlockPos platePos) {
        this.assembled = subLevelID != null;
        this.subLevelID = subLevelID;
        this.platePos = platePos;
        this.assembleNextTick = false;
        setChanged();
    }

    @Nullable
    public BlockPos getPlatePos() {
        return platePos;
    }

    @Nullable
    public UUID getSubLevelID() {
        return subLevelID;
    }

    /** Moves its plate (the neighbouring plate that names this bearing) into a body of its own, which it then turns. */
    public void assemble() {
        if (!(level instanceof ServerLevel server) || assembled)
            return;
        for (Direction side : Direction.values()) {
            BlockPos pos = getBlockPos().relative(side);
            if (!(server.getBlockEntity(pos) instanceof SwivelBearingPlateBlockEntity plate) || !getBlockPos().equals(plate.getBearingPos()))
                continue;
            ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(server, pos, List.of(pos),
                new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ()));
            if (body != null)
                setAssembled(body.getUniqueId(), body.getPlot().getCenterBlock());
            return;
        }
    }

    /** Lets go of the body it turned; the body stays where it is. */
    public void disassemble() {
        if (assembled)
            setAssembled(null, null);
    }

    /** Called before the bearing itself is moved into a sub-level: it lets go of its body. */
    public void beforeAssembly() {
        setAssembled(null, null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Assembled", assembled);
        if (platePos != null) tag.putLong("PlatePos", platePos.asLong());
        if (subLevelID != null) tag.putUUID("SubLevel", subLevelID);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        assembled = tag.getBoolean("Assembled");
        platePos = tag.contains("PlatePos") ? BlockPos.of(tag.getLong("PlatePos")) : null;
        subLevelID = tag.hasUUID("SubLevel") ? tag.getUUID("SubLevel") : null;
    }
}
