// Stand-in for Minecraft's TamableAnimal: an animal that can be tamed by an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    @Nullable private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }
    /**
     * The applyBonuses argument is ignored; in the game, taming side effects such as attribute
     * changes are applied when it is true.
     */
    public void setTame(boolean tame, boolean applyBonuses) { this.tame = tame; }
    public void tame(net.minecraft.world.entity.player.Player player) {
        setTame(true, true);
        setOwnerUUID(player.getUUID());
    }
    @Nullable @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID id) { ownerUUID = id; }
    public boolean isOwnedBy(LivingEntity e) { return e.getUUID().equals(ownerUUID); }
    /** A pet left far behind comes to its owner. */
    public void tryToTeleportToOwner() {
        LivingEntity owner = getOwner();
        // The pet lands exactly on the owner's position; the game instead tries random free spots
        // near the owner.
        if (owner != null && owner.level() == level() && distanceToSqr(owner) >= 144.0) teleportTo(owner.getX(), owner.getY(), owner.getZ());
    }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean b) { orderedToSit = b; }
    /**
     * The sitting pose and the sit order share one flag here, while the game keeps them as
     * separate values.
     */
    public boolean isInSittingPose() { return orderedToSit; }
    public void setInSittingPose(boolean b) { orderedToSit = b; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            tame = true;
        }
        orderedToSit = tag.getBoolean("Sitting");
    }
}
