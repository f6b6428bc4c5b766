// Stand-in for Minecraft's ArmorStand: a living stand that may be a marker, small or invisible.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public boolean isMarker() { return marker; }
    public void setMarker(boolean b) { marker = b; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean b) { small = b; }
    public boolean showArms() { return showArms; }
    public void setShowArms(boolean b) { showArms = b; }
    public boolean showBasePlate() { return !noBasePlate; }
    public void setNoBasePlate(boolean b) { noBasePlate = b; }
    @Override public boolean isPickable() { return super.isPickable() && !marker; }

    /** Fire sets a stand alight (or burns it while alight); other damage wears its small health down until it breaks. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source) || marker) return false;
        if (source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD) || source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)) {
            kill();
            return false;
        }
        boolean fire = source.is(net.minecraft.world.damagesource.DamageTypes.ON_FIRE) || source.is(net.minecraft.world.damagesource.DamageTypes.IN_FIRE)
                || source.is(net.minecraft.world.damagesource.DamageTypes.LAVA);
        if (fire) {
            if (isOnFire()) causeDamage(0.15F);
            else igniteForSeconds(5.0F);
            return false;
        }
        // Minecraft breaks a stand on a second quick player hit, or on an explosion, with drops.
        // Here any other damage just subtracts its amount from health.
        causeDamage(amount);
        return true;
    }

    @Override
    public void kill() { remove(RemovalReason.KILLED); }

    private void causeDamage(float amount) {
        float left = getHealth() - amount;
        // Breaks by discard with no drops, where Minecraft drops the stand and its items first.
        if (left <= 0.5F) discard();
        else setHealth(left);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Marker", marker);
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        marker = tag.getBoolean("Marker");
        small = tag.getBoolean("Small");
        showArms = tag.getBoolean("ShowArms");
        noBasePlate = tag.getBoolean("NoBasePlate");
    }
}
