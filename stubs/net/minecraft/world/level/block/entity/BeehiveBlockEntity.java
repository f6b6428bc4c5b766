// Stand-in for Minecraft's BeehiveBlockEntity: a hive keeping its occupants' saved data; bees are not simulated.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BeehiveBlockEntity extends BlockEntity {
    private final List<Occupant> stored = new ArrayList<>();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BEEHIVE, pos, state); }

    public int getOccupantCount() { return stored.size(); }

    public boolean isEmpty() { return stored.isEmpty(); }

    public void storeBee(Occupant occupant) { stored.add(occupant); }

    private static boolean releaseOccupant(Level level, BlockPos pos, BlockState state, Occupant occupant,
            @Nullable List<Entity> released, BeeReleaseStatus status, @Nullable BlockPos flowerPos) {
        // Always reports that no bee left. Minecraft's version checks weather, time and free
        // space, spawns the bee from its saved data and returns whether it could.
        return false;
    }

    public record Occupant(CompoundTag entityData, int ticksInHive, int minTicksInHive) {
    }

    public enum BeeReleaseStatus { HONEY_DELIVERED, BEE_RELEASED, EMERGENCY }
}
