// Stand-in for Minecraft's AbstractHorse: a rideable animal tamed by an owner.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    @Nullable private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean b) { tamed = b; }
    @Nullable @Override public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(@Nullable UUID id) { owner = id; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", tamed);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
        // Only an Owner saved as a UUID is read. Minecraft also converts an owner saved as a name
        // string.
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
    }
}
