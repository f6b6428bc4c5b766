// Stand-in for Minecraft's IronGolem: a golem that knows whether a player built it.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Extends PathfinderMob directly, not Minecraft's golem class, and is not a neutral mob here.
 */
public class IronGolem extends PathfinderMob {
    private boolean playerCreated;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    public boolean isPlayerCreated() { return playerCreated; }
    public void setPlayerCreated(boolean b) { playerCreated = b; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PlayerCreated", playerCreated);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        playerCreated = tag.getBoolean("PlayerCreated");
    }
}
