// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud with an owner, radius and duration.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class AreaEffectCloud extends Entity implements TraceableEntity {
    private float radius = 3.0F;
    private int duration = 600;
    @Nullable private LivingEntity owner;
    @Nullable private UUID ownerUUID;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public float getRadius() { return radius; }
    public void setRadius(float r) { radius = r; }
    public int getDuration() { return duration; }
    public void setDuration(int d) { duration = d; }
    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    @Override
    public LivingEntity getOwner() {
        if (owner == null && ownerUUID != null && level() instanceof ServerLevel sl && sl.getEntity(ownerUUID) instanceof LivingEntity l) owner = l;
        return owner;
    }

    @Override
    public void tick() {
        super.tick();
        // The cloud only expires here, whereas Minecraft's also waits out its wait time, applies
        // its potion effects to entities inside and shrinks its radius.
        if (!level().isClientSide && tickCount >= duration) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Radius", radius);
        tag.putInt("Duration", duration);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        radius = tag.getFloat("Radius");
        duration = tag.getInt("Duration");
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }
}
