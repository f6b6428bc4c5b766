// Stand-in for Simulated's portable engine block entity: keeps its burn time, burnt down a tick at a time; fuel at or over the threshold counts as infinite and lasts.
package dev.simulated_team.simulated.content.blocks.portable_engine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableEngineBlockEntity extends BlockEntity {
    public static final int INFINITE_THRESHOLD = Integer.MAX_VALUE / 2;

    private int currentBurnTime;

    public PortableEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getCurrentBurnTime() {
        return currentBurnTime;
    }

    public void setCurrentBurnTime(int burnTime) {
        this.currentBurnTime = burnTime;
        setChanged();
    }

    public boolean isCurrentFuelInfinite() {
        return currentBurnTime >= INFINITE_THRESHOLD;
    }

    /** One tick of burning. */
    public void burn() {
        if (currentBurnTime > 0 && !isCurrentFuelInfinite()) setCurrentBurnTime(currentBurnTime - 1);
    }

    /** Tells the clients watching this block about its state. */
    public void sendData() {
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("BurnTime", currentBurnTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        currentBurnTime = tag.getInt("BurnTime");
    }
}
