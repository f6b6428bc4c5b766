// Stand-in for Minecraft's Boat.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    /**
     * Saves and reads nothing; the library's Boat stores its wood type.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
