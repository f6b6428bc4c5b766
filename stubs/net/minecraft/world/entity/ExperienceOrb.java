// Stand-in for Minecraft's ExperienceOrb: an orb worth some experience.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Splits the amount into orbs the way the game sizes them and adds them at the point. */
    public static void award(ServerLevel level, Vec3 at, int amount) {
        while (amount > 0) {
            int v = getExperienceValue(amount);
            amount -= v;
            // The game first tries to merge each share into a nearby orb of the same value and
            // adds a new orb only when none is found; this stub always adds a new orb.
            level.addFreshEntity(new ExperienceOrb(level, at.x(), at.y(), at.z(), v));
        }
    }

    public static int getExperienceValue(int xp) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3};
        for (int s : sizes) if (xp >= s) return s;
        return 1;
    }

    public int getValue() { return value; }

    @Override
    public void tick() {
        super.tick();
        if (++age >= 6000) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("Value", (short) value); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); value = tag.getShort("Value"); }
}
