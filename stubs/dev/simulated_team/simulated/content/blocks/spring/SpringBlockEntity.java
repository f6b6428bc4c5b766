// Stand-in for Simulated's spring block entity: keeps its partner spring's position and sub-level id.
package dev.simulated_team.simulated.content.blocks.spring;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class SpringBlockEntity extends BlockEntity {
    @Nullable
    private BlockPos partnerPos;
    @Nullable
    private UUID partnerSubLevelID;

    public SpringBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setPartnerPos(@Nullable BlockPos partnerPos, @Nullable UUID partnerSubLevelID) {
        this.partnerPos = partnerPos;
        this.partnerSubLevelID = partnerSubLevelID;
        setChanged();
    }

    @Nullable
    public BlockPos getPartnerPos() {
        return partnerPos;
    }

    @Nullable
    public UUID getPartnerSubLevelID() {
        return partnerSubLevelID;
    }

    /** The spring at the partner position, if it is one. */
    @Nullable
    public SpringBlockEntity getPairedSpring() {
        if (partnerPos == null || level == null) return null;
        return level.getBlockEntity(partnerPos) instanceof SpringBlockEntity spring ? spring : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (partnerPos != null) tag.putLong("PartnerPos", partnerPos.asLong());
        if (partnerSubLevelID != null) tag.putUUID("PartnerSubLevel", partnerSubLevelID);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        partnerPos = tag.contains("PartnerPos") ? BlockPos.of(tag.getLong("PartnerPos")) : null;
        partnerSubLevelID = tag.hasUUID("PartnerSubLevel") ? tag.getUUID("PartnerSubLevel") : null;
    }
}
