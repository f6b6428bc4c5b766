// Stand-in for Simulated's swivel bearing plate block entity: keeps the position of the bearing it belongs to.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class SwivelBearingPlateBlockEntity extends BlockEntity {
    @Nullable
    private BlockPos bearingPos;

    public SwivelBearingPlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public BlockPos getBearingPos() {
        return bearingPos;
    }

    public void setBearingPos(@Nullable BlockPos bearingPos) {
        this.bearingPos = bearingPos;
        setChanged();
    }

    /** Called before the plate is moved into a sub-level: it lets go of its bearing. */
    public void beforeAssembly() {
        setBearingPos(null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (bearingPos != null) tag.putLong("BearingPos", bearingPos.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        bearingPos = tag.contains("BearingPos") ? BlockPos.of(tag.getLong("BearingPos")) : null;
    }
}
