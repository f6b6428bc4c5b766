// Stand-in for Minecraft's PrimedTnt: a lit TNT counting down its fuse (the blast is the level's business).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public int getFuse() { return fuse; }
    public void setFuse(int f) { fuse = f; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("fuse", (short) fuse); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { fuse = tag.getShort("fuse"); }
}
