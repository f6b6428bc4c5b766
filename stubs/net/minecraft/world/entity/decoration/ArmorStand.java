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
