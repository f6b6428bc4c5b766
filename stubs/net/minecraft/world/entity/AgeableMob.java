// Stand-in for Minecraft's AgeableMob: a mob that is a baby while its age is below zero.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    /**
     * Age never ticks toward zero here, unlike Minecraft, where babies grow up over time.
     */
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { age = baby ? -24000 : 0; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
    }
}
